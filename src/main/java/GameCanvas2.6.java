import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2
implements Runnable {
    boolean running;
    Image endImage;
    private boolean initialized;
    private boolean visible;
    EntryPoint entry;
    static GameCanvas2 instance;
    public String[] midiFiles = {"/res000.mid", "/res001.mid", "/res002.mid", "/res003.mid", "/res004.mid", "/res005.mid",
            "/res006.mid", "/res007.mid", "/res008.mid"};
    public int[] slotFlags = new int[72];
    private int difficulty = 1;
    private DataInputStream input;
    private int visibleMask;
    private boolean loaded;
    private boolean drawPending;
    byte[][] layers;
    private long inputState;
    private long frameStart;
    private long lastFrameTime;
    private long totalTime;
    int[] values;
    private int[] rowOffsets;
    private int[] colOffsets;
    int frameIndex;
    volatile int state;
    int currentSlot;
    private int nextState;
    private boolean paused;
    final long homePos;
    final int viewWidth;
    final int viewHeight;
    final long laneOrigin;
    private LocalPlayer localPlayer;
    Graphics graphics;
    boolean highQuality;
    boolean flipped;
    boolean bonusOn;
    private byte cursorRow2;
    private boolean soundOn;
    private boolean canExit;
    private int pendingFlags;
    private boolean hasPending;
    boolean armed;
    int messageIndex;
    int msgBase;
    final byte[] spawnTable;
    Player2 player;
    boolean hasTrigger;
    private boolean keyRepeat;
    private byte[] saveBuffer;
    final byte[] levelData;
    int cursorPos;
    int[] frameTimes;
    byte[][] spriteData;
    private boolean layoutValid;
    final ElapsedTimer clock;
    private int[] slotActive;
    private long[] timestamps;
    private long[] packedCells;
    private int[] slotTypes;
    private int bonus;
    private int busyTimer;
    final ElapsedTimer renderer;
    int levelType;
    int scoreBase;
    int pendingValue;
    int roundNumber;
    int levelIndex;
    int timeLimit;
    int cameraZoom;
    boolean timeUp;
    int movesLeft;
    int modeIndex;
    private int selectedIndex;
    int selectedSlot;
    int prevHover;
    int originX;
    int originY;
    int baseOffset;
    private int startFrame;
    int timeLeft;
    int[] enemyX;
    private boolean inputLocked;
    int lastSpawn;
    int lastDir;
    int repeatCount;
    int pendingScore;
    int bonusCount;
    int pickupCount;
    int comboCount;
    private byte[] tileCache;
    Actor screen2;
    long gold;
    long offsetY2;
    int spawnTotal;
    int targetCount;
    int lastSlot;
    int lastMoveTime;
    int subState;
    int offsetW;
    long gold2;
    public int spawnedCount;
    Actor hud;
    int spawnDelay;
    int maxSpawns;
    int targetType;
    int spawnChance;
    int periodA;
    int periodB;
    int periodC;
    int targetSmoothX;
    int targetSmoothY;
    private int anchorX;
    int anchorY;
    int viewX;
    int viewY;
    int spawnCount;
    int fireCharge;
    int flashTimer;
    int burstFrame;
    short[] costs;
    short[] levelCosts;
    int selectionRow;
    int spawnInterval;
    Actor overlay;
    boolean gameLoaded;
    private boolean extraLife;
    private boolean[] busyFlags;
    int[] lastValues;
    public int resultFlags;
    int cursor;
    int phaseMode;
    byte lastLevel;
    int level;
    int saveMoney;
    int levelStart;
    private boolean finished;
    private boolean bossDefeated;
    int[] counters;
    private boolean retryFlag;
    public int levelA;
    public int levelB;
    private byte[][] headers;
    byte[][] colTable;
    private int lastActionTime;
    private long savedSeed;
    boolean firstRun;
    int progress;
    private long cameraTick;
    int smoothedValue;

    private static void dispatch(int n2) {
        switch (n2) {
            default: {
                return;
            }
            case 81: {
                GameCanvas2 gameCanvas2 = GameCanvas2.instance;
                gameCanvas2.inputState = 0L;
                gameCanvas2.clearHeldKeys();
                if (gameCanvas2.timeLeft < gameCanvas2.cameraZoom) {
                    // Each tick, one sixth of the remaining gap to cameraZoom goes through
                    // easeStep with 1 as its second argument.
                    gameCanvas2.timeLeft += GameCanvas2.easeStep((gameCanvas2.cameraZoom - gameCanvas2.timeLeft) / 6, 1);
                }
                int n3 = gameCanvas2.getElapsedTime();
                // State 50 is queued only after more than 2900 ms. startFrame is then pinned to
                // the current tick.
                if (n3 <= 2900) return;
                gameCanvas2.startFrame = gameCanvas2.baseOffset;
                gameCanvas2.nextState = 50;
                return;
            }
            case 82: {
                GameCanvas2 gameCanvas3 = GameCanvas2.instance;
                if (gameCanvas3.timeLeft < gameCanvas3.cameraZoom) {
                    gameCanvas3.timeLeft += GameCanvas2.easeStep((gameCanvas3.cameraZoom - gameCanvas3.timeLeft) / 4, 1);
                }
                int n4 = gameCanvas3.getElapsedTime();
                if (n4 <= 2900) return;
                gameCanvas3.startFrame = gameCanvas3.baseOffset;
                gameCanvas3.nextState = 52;
                return;
            }
            case 32: 
            case 45: {
                return;
            }
            case 2: {
                GameCanvas2 gameCanvas4 = GameCanvas2.instance;
                int n7 = gameCanvas4.readDpadMask();
                int n6 = n7 | gameCanvas4.getKeyMask(false);
                int n5 = (n6 & 8) != 0 ? 1 : 0;
                int n9 = (n6 & 2) != 0 ? 1 : 0;
                if (n5 == 0 && n9 == 0) return;
                if (n9 != 0) {
                    gameCanvas4.cursor++;
                    // The cursor wraps within 1 to 3, or 0 to 3 when left-handed, so slot 0 is
                    // reachable only in that mode.
                    if (gameCanvas4.cursor > 3) {
                        gameCanvas4.cursor = gameCanvas4.player.leftHanded ? 0 : 1;
                    }
                }
                if (n5 != 0) {
                    gameCanvas4.cursor--;
                    if (gameCanvas4.cursor < (gameCanvas4.player.leftHanded ? 0 : 1)) {
                        gameCanvas4.cursor = 3;
                    }
                }
                ScrollingText scrollingText = gameCanvas4.currentFont();
                if (scrollingText != null) {
                    scrollingText.setText(TextBuilder.buildCounterText());
                }
                gameCanvas4.markDirty(true);
                gameCanvas4.inputState = 0L;
                gameCanvas4.clearHeldKeys();
                return;
            }
            case 1: {
                GameCanvas2 gameCanvas5 = GameCanvas2.instance;
                if (gameCanvas5.player.leftHanded) {
                    gameCanvas5.cursor = 0;
                    if (!gameCanvas5.retryFlag) {
                        gameCanvas5.gotoState(3);
                        return;
                    }
                    gameCanvas5.gotoState(2);
                    return;
                } else {
                    gameCanvas5.cursor = 1;
                    if (gameCanvas5.retryFlag) {
                        gameCanvas5.gotoState(2);
                        return;
                    }
                    gameCanvas5.gotoState(3);
                    return;
                }
            }
            case 3: {
                GameCanvas2 gameCanvas6 = GameCanvas2.instance;
                gameCanvas6.smoothedValue = gameCanvas6.saveMoney;
                return;
            }
            case 4: {
                GameCanvas2 gameCanvas7 = GameCanvas2.instance;
                gameCanvas7.scoreBase = 0;
                gameCanvas7.roundNumber = 0;
                return;
            }
            case 6: {
                GameCanvas2 gameCanvas8 = GameCanvas2.instance;
                gameCanvas8.flipped = true;
                Player2.idleFrames = 0;
                return;
            }
            case 5: {
                GameCanvas2 gameCanvas9 = GameCanvas2.instance;
                GameEngine.canvas.state = -1;
                gameCanvas9.flipped = !gameCanvas9.flipped;
                Player2.idleFrames = 0;
                return;
            }
            case 7: {
                GameCanvas2 gameCanvas10 = GameCanvas2.instance;
                gameCanvas10.levelStart = 0;
                gameCanvas10.armed = false;
                gameCanvas10.clock.resume();
                gameCanvas10.player.stance = 2;
                gameCanvas10.inputState = 0L;
                gameCanvas10.clearHeldKeys();
                return;
            }
            case 8: {
                GameCanvas2 gameCanvas11 = GameCanvas2.instance;
                gameCanvas11.clock.pause();
                gameCanvas11.armed = true;
                gameCanvas11.lastActionTime = gameCanvas11.clock.getElapsed();
                gameCanvas11.player.stance = 0;
                return;
            }
            case 9: {
                GameCanvas2 gameCanvas12 = GameCanvas2.instance;
                gameCanvas12.clock.updateElapsed();
                gameCanvas12.update(false, false, true);
                if (gameCanvas12.msgBase > 0) return;
                // With a cooldown set, progress waits until more than 5000 ms have passed.
                if (((LocalPlayer) gameCanvas12.player).cooldown != 0L) {
                    if (gameCanvas12.getElapsedTime() <= 5000) return;
                }
                if (gameCanvas12.levelStart == 0) {
                    gameCanvas12.levelStart = gameCanvas12.clock.getElapsed();
                    ScrollingText scrollingText = gameCanvas12.currentFont();
                    if (scrollingText != null) {
                        scrollingText.setText("");
                    }
                }
                int n10 = gameCanvas12.scaleX(gameCanvas12.clock.getElapsed() - gameCanvas12.levelStart);
                // State 45 is queued only on the tick the scaled time equals exactly 93.
                if (n10 != 93) return;
                gameCanvas12.nextState = 45;
                return;
            }
            case 10: {
                GameCanvas2 gameCanvas13 = GameCanvas2.instance;
                int n11 = 0xa | 32 << gameCanvas13.level;
                gameCanvas13.pendingFlags = 2;
                // ORing with 0xffbfffff sets every bit except 0x400000, so the level bits computed
                // above only matter where they touch that one bit.
                if (!gameCanvas13.pumpLoad(n11 | 0xffbfffff)) return;
                gameCanvas13.pendingFlags = 0;
                if (gameCanvas13.phaseMode == 0) {
                    gameCanvas13.retryFlag = true;
                    gameCanvas13.nextState = 44;
                    return;
                }
                if (gameCanvas13.phaseMode == 1) {
                    gameCanvas13.retryFlag = true;
                    gameCanvas13.nextState = 44;
                    return;
                }
                if (gameCanvas13.lastLevel == 2) {
                    gameCanvas13.retryFlag = true;
                    gameCanvas13.nextState = 44;
                    return;
                }
                if (gameCanvas13.lastLevel == 3) {
                    gameCanvas13.retryFlag = true;
                    gameCanvas13.nextState = 44;
                    return;
                }
                if (gameCanvas13.lastLevel == 4) {
                    gameCanvas13.retryFlag = true;
                    gameCanvas13.nextState = 44;
                    return;
                }
                gameCanvas13.retryFlag = false;
                gameCanvas13.nextState = 43;
                return;
            }
            case 11: {
                GameCanvas2 gameCanvas14 = GameCanvas2.instance;
                int n12 = 0xa | 32 << gameCanvas14.level;
                if (!gameCanvas14.pumpLoad(n12 | 0xffbfffff)) return;
                gameCanvas14.nextState = 45;
                return;
            }
            case 12: {
                GameCanvas2 gameCanvas15 = GameCanvas2.instance;
                gameCanvas15.clock.updateElapsed();
                gameCanvas15.update(true, true, true);
                return;
            }
            case 13: {
                GameCanvas2 gameCanvas15 = GameCanvas2.instance;
                gameCanvas15.phaseMode = 1;
                return;
            }
            case 14: {
                GameCanvas2 gameCanvas16 = GameCanvas2.instance;
                gameCanvas16.phaseMode = 2;
                return;
            }
            case 15: {
                GameCanvas2 gameCanvas17 = GameCanvas2.instance;
                gameCanvas17.phaseMode = 0;
                return;
            }
            case 16: {
                GameCanvas2 gameCanvas18 = GameCanvas2.instance;
                gameCanvas18.finished = gameCanvas18.isFinished();
                if (!gameCanvas18.finished) return;
                // The money at the end of a level is stored under that level before it advances.
                // cursorRow2 keeps the highest level reached.
                gameCanvas18.counters[gameCanvas18.level] = gameCanvas18.saveMoney;
                ++gameCanvas18.level;
                if (gameCanvas18.level <= gameCanvas18.cursorRow2) return;
                gameCanvas18.cursorRow2 = (byte)gameCanvas18.level;
                return;
            }
            case 17: {
                GameCanvas2 gameCanvas19 = GameCanvas2.instance;
                gameCanvas19.bonusOn = false;
                gameCanvas19.gameLoaded = true;
                return;
            }
            case 18: {
                GameCanvas2 gameCanvas20 = GameCanvas2.instance;
                gameCanvas20.gotoState(7);
                return;
            }
            case 19: {
                GameCanvas2 gameCanvas21 = GameCanvas2.instance;
                gameCanvas21.lastLevel = gameCanvas21.finished ? (byte)2 : 3;
                return;
            }
            case 20: {
                GameCanvas2 gameCanvas21 = GameCanvas2.instance;
                gameCanvas21.lastLevel = 1;
                return;
            }
            case 21: {
                int n13;
                int n14;
                GameCanvas2 gameCanvas22 = GameCanvas2.instance;
                gameCanvas22.retryFlag = false;
                // Cursor 0 stands for the player's own slot. Any higher cursor selects cursor - 1
                // as the other kind.
                if (gameCanvas22.cursor == 0) {
                    n14 = 0;
                    n13 = gameCanvas22.player.slot;
                } else {
                    n14 = 1;
                    n13 = gameCanvas22.cursor - 1;
                }
                if (!gameCanvas22.player.leftHanded || n14 != 0) {
                    GameInit.drawSprite(n13);
                    gameCanvas22.clearActors();
                    gameCanvas22.clearItems();
                    gameCanvas22.markAllDirty();
                }
                gameCanvas22.smoothedValue = gameCanvas22.saveMoney;
                return;
            }
            case 22: {
                GameCanvas2 gameCanvas23 = GameCanvas2.instance;
                gameCanvas23.bossDefeated = true;
                return;
            }
            case 23: {
                GameCanvas2 gameCanvas24 = GameCanvas2.instance;
                gameCanvas24.bossDefeated = false;
                return;
            }
            case 24: {
                GameCanvas2 gameCanvas25 = GameCanvas2.instance;
                gameCanvas25.setCurrentValue(0);
                return;
            }
            case 25: {
                GameCanvas2 gameCanvas26 = GameCanvas2.instance;
                gameCanvas26.gotoState(1);
                return;
            }
            case 26: {
                GameCanvas2 gameCanvas27 = GameCanvas2.instance;
                gameCanvas27.resetState();
                return;
            }
            case 27: {
                GameCanvas2.instance.resetState();
                return;
            }
            case 28: {
                GameCanvas2 gameCanvas28 = GameCanvas2.instance;
                gameCanvas28.resetState();
                GameInit.updatePalette();
                return;
            }
            case 29: {
                GameCanvas2 gameCanvas29 = GameCanvas2.instance;
                if (!gameCanvas29.pumpLoad(2)) return;
                gameCanvas29.nextState = 45;
                return;
            }
            case 30: {
                GameCanvas2 gameCanvas30 = GameCanvas2.instance;
                gameCanvas30.pendingFlags = 1;
                if (!gameCanvas30.pumpLoad(1)) return;
                gameCanvas30.pendingFlags = 0;
                gameCanvas30.hasPending = true;
                gameCanvas30.nextState = 45;
                return;
            }
            case 31: {
                GameCanvas2 gameCanvas31 = GameCanvas2.instance;
                // The visible mask is passed with bit 0x400000 cleared, plus bits 2 and 4.
                if (!gameCanvas31.pumpLoad(6 | gameCanvas31.visibleMask & ~0x400000)) return;
                if (gameCanvas31.hasPending) {
                    gameCanvas31.loadLevel();
                    gameCanvas31.hasPending = false;
                }
                gameCanvas31.nextState = 45;
                return;
            }
            case 33: {
                GameCanvas2 gameCanvas32 = GameCanvas2.instance;
                gameCanvas32.clock.resume();
                gameCanvas32.gotoState(3);
                return;
            }
            case 34: {
                GameCanvas2 gameCanvas33 = GameCanvas2.instance;
                gameCanvas33.clock.pause();
                return;
            }
            case 35: {
                GameCanvas2 gameCanvas34 = GameCanvas2.instance;
                gameCanvas34.clock.reset();
                return;
            }
            case 36: {
                GameCanvas2 gameCanvas35 = GameCanvas2.instance;
                gameCanvas35.drainList();
                gameCanvas35.clearActors();
                gameCanvas35.clearBlocks();
                gameCanvas35.clearItems();
                gameCanvas35.updateSlots();
                return;
            }
            case 37: {
                GameCanvas2 gameCanvas36 = GameCanvas2.instance;
                if (gameCanvas36.isFirstPhase()) {
                    gameCanvas36.saveGameData("gamedata");
                } else if (gameCanvas36.isLongPhase()) {
                    gameCanvas36.nextState = 45;
                }
                gameCanvas36.advancePhase();
                return;
            }
            case 38: {
                GameCanvas2.instance.updatePhase();
                return;
            }
            case 39: {
                GameCanvas2 gameCanvas37 = GameCanvas2.instance;
                gameCanvas37.hasTrigger = true;
                return;
            }
            case 40: {
                MidiPlayer.stopTrack();
                return;
            }
            case 41: {
                GameCanvas2 gameCanvas39 = GameCanvas2.instance;
                gameCanvas39.gotoState(0);
                return;
            }
            case 42: {
                GameCanvas2 gameCanvas40 = GameCanvas2.instance;
                if (gameCanvas40.difficulty == 0) {
                    gameCanvas40.difficulty = 1;
                    // Turning difficulty back on while slot 8 is current also clears the MIDI
                    // track and returns to state 0.
                    if (gameCanvas40.currentSlot == 8) {
                        MidiPlayer.currentTrack = -1;
                        gameCanvas40.gotoState(0);
                    }
                } else {
                    gameCanvas40.difficulty = 0;
                    MidiPlayer.stopTrack();
                }
                gameCanvas40.markDirty(false);
                return;
            }
            case 43: {
                GameCanvas2 gameCanvas41 = GameCanvas2.instance;
                gameCanvas41.soundOn = true;
                GameCanvas2.instance.applySound(true);
                return;
            }
            case 44: {
                GameCanvas2 gameCanvas42 = GameCanvas2.instance;
                gameCanvas42.soundOn = false;
                GameCanvas2.instance.applySound(false);
                return;
            }
            case 46: {
                GameCanvas2 gameCanvas43 = GameCanvas2.instance;
                gameCanvas43.levelA = 7;
                gameCanvas43.levelB = 0;
                gameCanvas43.initState();
                gameCanvas43.gotoState(2);
                return;
            }
            case 47: {
                GameCanvas2 gameCanvas44 = GameCanvas2.instance;
                gameCanvas44.levelA = gameCanvas44.level;
                gameCanvas44.levelB = 0;
                if (gameCanvas44.level == 0) {
                    gameCanvas44.smoothedValue = 0;
                } else {
                    // Level 0 starts from 0; any later level starts from the money stored for the
                    // level before it.
                    gameCanvas44.smoothedValue = gameCanvas44.counters[gameCanvas44.level - 1];
                }
                gameCanvas44.initState();
                gameCanvas44.gotoState(2);
                return;
            }
            case 48: {
                GameCanvas2 gameCanvas45 = GameCanvas2.instance;
                gameCanvas45.clock.updateElapsed();
                gameCanvas45.update(false, true, false);
                return;
            }
            case 49: {
                GameCanvas2 gameCanvas46 = GameCanvas2.instance;
                gameCanvas46.firstRun = false;
                gameCanvas46.clock.reset();
                gameCanvas46.syncState();
                // Levels below 7 restore the saved money. Level 7 is the value state 46 uses.
                if (gameCanvas46.levelA < 7) {
                    gameCanvas46.smoothedValue = gameCanvas46.saveMoney;
                }
                return;
            }
            case 50: {
                GameCanvas2 gameCanvas47 = GameCanvas2.instance;
                ++gameCanvas47.levelB;
                gameCanvas47.updateState();
                return;
            }
            case 51: {
                GameCanvas2 gameCanvas48 = GameCanvas2.instance;
                gameCanvas48.inputLocked = false;
                if (!gameCanvas48.hasTrigger) {
                    gameCanvas48.scoreBase = 0;
                    gameCanvas48.roundNumber = 0;
                    gameCanvas48.pendingValue = Integer.MIN_VALUE;
                }
                gameCanvas48.timeUp = false;
                return;
            }
            case 52: {
                GameCanvas2 gameCanvas49 = GameCanvas2.instance;
                gameCanvas49.canExit = false;
                gameCanvas49.scrollView();
                return;
            }
            case 53: {
                GameCanvas2 gameCanvas50 = GameCanvas2.instance;
                gameCanvas50.canExit = false;
                return;
            }
            case 54: {
                GameCanvas2 gameCanvas51 = GameCanvas2.instance;
                gameCanvas51.levelType = TextBuilder.secondIndex;
                return;
            }
            case 55: {
                GameCanvas2 gameCanvas52 = GameCanvas2.instance;
                gameCanvas52.resultFlags = 0;
                // Integer.MIN_VALUE marks a round that recorded no value; state 51 sets it. A tie
                // with the stored best still counts as a new best.
                if (gameCanvas52.pendingValue != Integer.MIN_VALUE && gameCanvas52.pendingValue >= gameCanvas52.lastValues[gameCanvas52.levelType]) {
                    gameCanvas52.lastValues[gameCanvas52.levelType] = gameCanvas52.pendingValue;
                    gameCanvas52.resultFlags |= 2;
                }
                if (!gameCanvas52.timeUp) return;
                // A level already cleared reports bit 8 and does not award again.
                if (gameCanvas52.busyFlags[gameCanvas52.levelType]) {
                    gameCanvas52.resultFlags |= 8;
                    return;
                }
                gameCanvas52.busyFlags[gameCanvas52.levelType] = true;
                // set when every one of the six flags is now on and the extra life was not yet given
                int n15 = 0;
                if (!gameCanvas52.extraLife) {
                    n15 = 1;
                    for (int i2 = 0; i2 < 6; ++i2) {
                        if (gameCanvas52.busyFlags[i2]) continue;
                        n15 = 0;
                        break;
                    }
                }
                if (n15 != 0) {
                    // Once all six flags are on, the extra life is given only once. resultFlags
                    // bit 4 reports the award and bit 1 reports a plain first clear.
                    for (int i3 = 0; i3 < 6; ++i3) {
                        gameCanvas52.busyFlags[i3] = true;
                    }
                    gameCanvas52.extraLife = true;
                    gameCanvas52.resultFlags |= 4;
                    return;
                }
                gameCanvas52.resultFlags |= 1;
                return;
            }
            case 56: {
                GameCanvas2 gameCanvas53 = GameCanvas2.instance;
                gameCanvas53.modeIndex = 6;
                gameCanvas53.hasTrigger = false;
                return;
            }
            case 63: {
                GameCanvas2 gameCanvas54 = GameCanvas2.instance;
                gameCanvas54.resetGame(false);
                gameCanvas54.resetCounters();
                gameCanvas54.updatePhase();
                return;
            }
            case 64: {
                GameCanvas2 gameCanvas55 = GameCanvas2.instance;
                gameCanvas55.renderer.updateElapsed();
                return;
            }
            case 65: {
                GameCanvas2 gameCanvas56 = GameCanvas2.instance;
                // Without a trigger, the run ends once ten rounds are passed.
                if (!gameCanvas56.hasTrigger && gameCanvas56.levelIndex >= 10) {
                    gameCanvas56.timeUp = true;
                    gameCanvas56.nextState = 49;
                    return;
                }
                gameCanvas56.renderer.updateElapsed();
                // Otherwise state 53 is queued after 4500 ms.
                if (gameCanvas56.getElapsedTime() <= 4500) return;
                gameCanvas56.startFrame = gameCanvas56.baseOffset;
                gameCanvas56.nextState = 53;
                return;
            }
            case 66: {
                GameCanvas2.instance.setupLevel();
                return;
            }
            case 67: {
                GameCanvas2 gameCanvas57 = GameCanvas2.instance;
                MidiPlayer.stopTrack();
                if (gameCanvas57.hasTrigger) {
                    gameCanvas57.player.reset();
                    Player2.idleFrames = 0;
                }
                return;
            }
            case 68: {
                GameCanvas2 gameCanvas58 = GameCanvas2.instance;
                gameCanvas58.prepareLevel();
                gameCanvas58.canExit = true;
                MidiPlayer.stopTrack();
                return;
            }
            case 69: {
                GameCanvas2 gameCanvas59 = GameCanvas2.instance;
                gameCanvas59.inputLocked = false;
                return;
            }
            case 70: {
                GameCanvas2 gameCanvas60 = GameCanvas2.instance;
                gameCanvas60.inputLocked = true;
                gameCanvas60.inputState = 0L;
                gameCanvas60.clearHeldKeys();
                return;
            }
            case 71: {
                GameCanvas2 gameCanvas61 = GameCanvas2.instance;
                gameCanvas61.timeUp = false;
                gameCanvas61.scoreBase = 0;
                gameCanvas61.pendingValue = 0;
                gameCanvas61.baseOffset = 0;
                gameCanvas61.roundNumber = 0;
                gameCanvas61.timeLeft = 0;
                if (!gameCanvas61.hasTrigger) {
                    gameCanvas61.levelIndex = 0;
                    gameCanvas61.cameraZoom = gameCanvas61.computeHeight();
                }
                if (GameCanvas2.instance.hasTrigger) {
                    gameCanvas61.savedSeed = ((LocalPlayer) gameCanvas61.player).seed;
                    gameCanvas61.clearBlocks();
                    gameCanvas61.clearActors();
                    gameCanvas61.clearItems();
                    gameCanvas61.updateSlots();
                }
                GameInit.initBuffers();
                gameCanvas61.drainList();
                gameCanvas61.markAllDirty();
                gameCanvas61.progress = 0;
                // This is overwritten before return in case 72, so only its effect in between
                // matters.
                gameCanvas61.smoothedValue = Integer.MAX_VALUE;
                if (gameCanvas61.graphics != null) {
                    // The clip resets to the full 264 by 360 area before the screen is rebuilt.
                    gameCanvas61.graphics.setClip(0, 0, 264, 360);
                }
                GameInit.initScreen();
                GameInit.rollOffset();
                switch (gameCanvas61.levelType) {
                    case 0: {
                        GameInit.resetLevel();
                        break;
                    }
                    case 1: {
                        GameInit.resetPlayfield();
                        break;
                    }
                    case 2: {
                        GameInit.initProfile();
                        break;
                    }
                    case 3: {
                        GameInit.drawBackground();
                        break;
                    }
                    case 4: {
                        GameInit.initWaves();
                        break;
                    }
                    case 5: {
                        GameInit.initHud();
                    }
                }
                gameCanvas61.busyTimer = 1;
                gameCanvas61.setupLevel();
                return;
            }
            case 72: {
                GameCanvas2 gameCanvas62 = GameCanvas2.instance;
                GameInit.initBuffers();
                gameCanvas62.drainList();
                gameCanvas62.markAllDirty();
                if (GameCanvas2.instance.hasTrigger) {
                    gameCanvas62.syncState();
                    gameCanvas62.progress = gameCanvas62.progressWidth();
                    gameCanvas62.player.restoreSeed(gameCanvas62.savedSeed);
                    gameCanvas62.cameraTick = 0L;
                    gameCanvas62.updateCamera();
                    GameInit.initSprites();
                }
                gameCanvas62.smoothedValue = Integer.MAX_VALUE;
                if (gameCanvas62.graphics != null) {
                    gameCanvas62.graphics.setClip(0, 0, 264, 360);
                }
                gameCanvas62.smoothedValue = gameCanvas62.saveMoney;
                if (GameCanvas2.instance.hasTrigger) {
                    // On a failed round, the damage result replaces scoreBase.
                    int n16 = gameCanvas62.applyDamage(gameCanvas62.selectedIndex, gameCanvas62.timeUp, false);
                    if (!gameCanvas62.timeUp) {
                        gameCanvas62.scoreBase = n16;
                    }
                }
                if (gameCanvas62.levelType == 4) {
                    gameCanvas62.costs = null;
                    gameCanvas62.levelCosts = null;
                }
                switch (gameCanvas62.levelType) {
                    case 0: {
                        GameCanvas2.instance.screen2 = null;
                        break;
                    }
                    case 2: {
                        GameCanvas2.instance.hud = null;
                        break;
                    }
                    case 5: {
                        GameCanvas2.instance.overlay = null;
                    }
                }
                gameCanvas62.busyTimer = 0;
                // All ten lane-item slots are freed so none carry into the next round.
                for (int i4 = 0; i4 < 10; ++i4) {
                    gameCanvas62.slotActive[i4] = 0;
                }
                return;
            }
            case 73: {
                GameCanvas2 gameCanvas63 = GameCanvas2.instance;
                gameCanvas63.gotoState(8);
                return;
            }
            case 74: {
                GameCanvas2 gameCanvas64 = GameCanvas2.instance;
                gameCanvas64.scrollView();
                return;
            }
            case 75: {
                GameCanvas2 gameCanvas65 = GameCanvas2.instance;
                gameCanvas65.resetState();
                gameCanvas65.bonus = gameCanvas65.randomInt(3);
                return;
            }
            case 76: {
                GameCanvas2 gameCanvas66 = GameCanvas2.instance;
                // As in the level load, the final OR sets every bit except 0x400000. The type and
                // bonus shifts only matter where they land on that bit.
                int n17 = 0x1002 | 8192 << gameCanvas66.levelType | 524288 << gameCanvas66.bonus;
                if (!gameCanvas66.pumpLoad(n17 | 0xffbfffff)) return;
                gameCanvas66.nextState = 45;
                return;
            }
            case 77: {
                GameCanvas2 gameCanvas67 = GameCanvas2.instance;
                gameCanvas67.renderer.resume();
                gameCanvas67.busyTimer = 2;
                return;
            }
            case 78: {
                GameCanvas2.instance.prepareLevel();
                return;
            }
            case 79: {
                GameCanvas2 gameCanvas68 = GameCanvas2.instance;
                gameCanvas68.renderer.reset();
                gameCanvas68.busyTimer = 4;
                return;
            }
            case 80: {
                GameCanvas2 gameCanvas69 = GameCanvas2.instance;
                ++gameCanvas69.baseOffset;
                gameCanvas69.renderer.updateElapsed();
                // timeLeft counts down to the round end. For example, with startFrame 100,
                // cameraZoom 300 and baseOffset 150, timeLeft is 250, and it goes negative after
                // tick 400.
                gameCanvas69.timeLeft = gameCanvas69.startFrame + gameCanvas69.cameraZoom - gameCanvas69.baseOffset;
                if (gameCanvas69.timeLeft < 0) {
                    gameCanvas69.pendingValue += gameCanvas69.scoreBase;
                    // With a trigger set, the round always counts as passed. Without one, it
                    // passes only when scoreBase reaches timeLimit.
                    gameCanvas69.timeUp = gameCanvas69.hasTrigger || gameCanvas69.scoreBase >= gameCanvas69.timeLimit;
                    if (!GameCanvas2.instance.hasTrigger && gameCanvas69.timeUp) {
                        // A pass without a trigger moves to the next index and recomputes the
                        // round length from it before state 51.
                        ++gameCanvas69.levelIndex;
                        if (!gameCanvas69.hasTrigger) {
                            gameCanvas69.cameraZoom = gameCanvas69.computeHeight();
                        }
                        gameCanvas69.nextState = 51;
                    } else {
                        gameCanvas69.nextState = 49;
                    }
                    return;
                }
                gameCanvas69.clearList();
                switch (gameCanvas69.levelType) {
                    case 0: {
                        GameCanvas2 gameCanvas70;
                        if (instance.tileAt(20, instance.levelIndex, 1) > instance.pendingScore && (gameCanvas70 = instance).lastSpawn + 10 <= gameCanvas70.baseOffset && gameCanvas70.readBits(7) < 20) {
                            int n20;
                            // avoid picking the same lane more than twice in a row
                            while ((n20 = ElapsedTimer.nextRandom() & 3) == gameCanvas70.lastDir && gameCanvas70.repeatCount >= 1) {
                            }
                            if (n20 == gameCanvas70.lastDir) {
                                ++gameCanvas70.repeatCount;
                            } else {
                                gameCanvas70.lastDir = n20;
                                gameCanvas70.repeatCount = 0;
                            }
                            int n21 = toFixed2(gameCanvas70.randomInt(2)) + 6007;
                            long l2 = GameCanvas2.packPos(0, n21);
                            int n22 = -toFixed2(22);
                            int n18;
                            // Each lane decides its direction once, on first use, and keeps it. A
                            // value of 1 sends actors up from below the screen and -1 sends them
                            // down from above.
                            if (gameCanvas70.tileCache[n20] == 0) {
                                if (gameCanvas70.readBits(1) == 0) {
                                    gameCanvas70.tileCache[n20] = 1;
                                    n18 = 0;
                                } else {
                                    gameCanvas70.tileCache[n20] = -1;
                                    n18 = 1;
                                }
                            } else {
                                n18 = gameCanvas70.tileCache[n20] == 1 ? 0 : 1;
                            }
                            if (n18 == 0) {
                                l2 = GameCanvas2.packPos(0, -n21);
                                n22 = toFixed2(320) + toFixed2(22);
                            }
                            // Lane x is lane * 43 + 55. Lane 2, for example, gives 141 px, offset
                            // by originX.
                            long l3 = GameCanvas2.packPos(toFixed2(n20 * 43 + 34 + 21) + gameCanvas70.originX, n22 + gameCanvas70.originY);
                            ++gameCanvas70.pendingScore;
                            Actor.launch(instance, l3, l2, n20);
                            gameCanvas70.lastSpawn = gameCanvas70.baseOffset;
                        }
                        // applyBonus is called only while fewer than 5 bonuses are counted.
                        if (5 > instance.bonusCount) {
                            instance.applyBonus();
                        }
                        if (instance.movesLeft != 0 && instance.prevHover + 120 < instance.baseOffset && instance.readBits(7) < 7) {
                            long l4;
                            instance.prevHover = instance.baseOffset;
                            // The target is redrawn until it differs from the current one, so the
                            // same target is never launched twice in a row.
                            while ((l4 = Actor.spawnTarget(instance.readBits(3))) == Actor.currentTarget()) {
                            }
                            Actor.launchBonus(instance, l4);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameCanvas2 gameCanvas71 = GameCanvas2.instance;
                        int n40 = GameCanvas2.clamp((int)(2730L >> 32), 0, GameCanvas2.toFixed2(240));
                        int n41 = GameCanvas2.clamp((int)2730L, 0, GameCanvas2.toFixed2(320));
                        gameCanvas71.gold = GameCanvas2.advance(gameCanvas71.gold, GameCanvas2.packPos(n40, n41));
                        // gold is clamped after the drift so it stays within the playfield,
                        // toFixed2(240) by toFixed2(320).
                        gameCanvas71.gold = GameCanvas2.packPos(GameCanvas2.clamp((int)(gameCanvas71.gold >> 32), 0, GameCanvas2.toFixed2(240)), GameCanvas2.clamp((int)gameCanvas71.gold, 0, GameCanvas2.toFixed2(320)));
                        int n20 = gameCanvas71.getKeyMask(false) | gameCanvas71.readDpadMask();
                        if (n20 != 0) {
                            // 93823560581120 equals 21845 << 32, so the two calls apply the same
                            // 21845 step to the high half for X and the low half for Y of the
                            // packed position.
                            gameCanvas71.gold = GameCanvas2.accumulate(gameCanvas71.gold, GameCanvas2.speedX(n20) * 93823560581120L);
                            gameCanvas71.gold = GameCanvas2.accumulate(gameCanvas71.gold, GameCanvas2.speedY(n20) * 21845L);
                        }
                        // offsetY2 follows gold by a scaled-down share of the gap between them
                        // each tick. It is then clamped to the same bounds as gold.
                        int n24 = (int)(gameCanvas71.offsetY2 >> 32) - (int)(gameCanvas71.gold >> 32);
                        int n25 = (int)gameCanvas71.offsetY2 - (int)gameCanvas71.gold;
                        long l9 = GameCanvas2.scaleDown(GameCanvas2.packPos(n24, n25), 15);
                        l9 = GameCanvas2.advance(gameCanvas71.offsetY2, l9);
                        int n26 = GameCanvas2.clamp((int)(l9 >> 32), 0, GameCanvas2.toFixed2(240));
                        gameCanvas71.offsetY2 = GameCanvas2.packPos(n26, GameCanvas2.clamp((int)l9, 0, GameCanvas2.toFixed2(320)));
                        int n27 = gameCanvas71.enemyX.length;
                        while (--n27 >= 0) {
                            int n42 = gameCanvas71.enemyX[n27];
                            if (n42 == 0) continue;
                            // The signed shift keeps the state as written, because states here are
                            // small positive numbers; the target cell is masked to 8 bits and the
                            // counter to 16 bits.
                            int n28 = n42 >> 24;
                            int n29 = n42 >> 16 & 0xFF;
                            int n30 = n42 & 0xFFFF;
                            if (n28 == 1) {
                                // A state 1 cell switches to state 2 when its counter reaches 58.
                                // At 292 it is released and scored instead, and the continue skips
                                // the write-back so the released slot is not overwritten.
                                if (++n30 == 58) {
                                    n28 = 2;
                                } else if (n30 == 292) {
                                    gameCanvas71.releaseSlot(n27);
                                    // Grid cell to screen: column is slot & 3 at 42 px spacing and
                                    // row is slot >> 2 at 83 px spacing. For slot 5, x = 40 + 42 +
                                    // 2 + 14 = 98 and y = 52 + 83 = 135.
                                    int n31 = 40 + 42 * (n27 & 3) + 2;
                                    int n32 = 52 + 83 * (n27 >> 2);
                                    n31 += 14;
                                    gameCanvas71.addScore(GameCanvas2.packPos(GameCanvas2.toFixed2(n31) + gameCanvas71.originX, GameCanvas2.toFixed2(n32) + gameCanvas71.originY), -gameCanvas71.tileAt(14, 1, 3));
                                    continue;
                                }
                            }
                            // A state 2 cell returns to state 1 when its counter reaches 88, so
                            // cells cycle between the two states as the counter rises.
                            if (n28 == 2 && ++n30 == 88) {
                                n28 = 1;
                            }
                            // Past 128 ticks a cell spreads. If it has no stored target, it draws
                            // one, and it fills that target only if the target is empty and a
                            // 7-bit draw equals 8.
                            if (n30 > 128) {
                                int n18 = gameCanvas71.enemyX[n27] >> 16 & 0xFF;
                                if (n18 == 0) {
                                    // pick a random neighbouring cell still inside the grid
                                    int n43;
                                    int n44;
                                    do {
                                        n43 = n27 & 3;
                                        n44 = n27 >> 2;
                                        int n19 = gameCanvas71.readBits(2);
                                        if (n19 == 0) {
                                            --n44;
                                        } else if (n19 == 1) {
                                            --n43;
                                        } else {
                                            ++n43;
                                        }
                                    } while (n43 < 0 || n43 > 3 || n44 < 0);
                                    n18 = n44 << 2 | n43;
                                }
                                if (gameCanvas71.enemyX[n18] == 0 && gameCanvas71.readBits(7) == 8) {
                                    // 16777233 is 1 << 24 | 17, so a new cell starts in state 1
                                    // with its counter already at 17, not at zero.
                                    gameCanvas71.enemyX[n18] = 16777233;
                                    ++gameCanvas71.spawnTotal;
                                }
                                n29 = n18;
                            }
                            // Case 1 packs each enemyX cell as state in bits 24 and up, a target
                            // cell in bits 16 to 23 and a tick counter in the low 16 bits; every
                            // change above must be written back through this line or it is lost.
                            gameCanvas71.enemyX[n27] = n28 << 24 | n29 << 16 | n30;
                        }
                        int n45 = gameCanvas71.offsetW;
                        gameCanvas71.placeTile(GameCanvas2.fromFixed((int)(gameCanvas71.offsetY2 >> 32)) + 8, GameCanvas2.fromFixed((int)gameCanvas71.offsetY2) - 1, 135);
                        gameCanvas71.placeTile(GameCanvas2.fromFixed((int)(gameCanvas71.offsetY2 >> 32)) + 8, GameCanvas2.fromFixed((int)gameCanvas71.offsetY2) + 11, 45);
                        gameCanvas71.placeTile(GameCanvas2.fromFixed((int)(gameCanvas71.offsetY2 >> 32)), GameCanvas2.fromFixed((int)gameCanvas71.offsetY2) - 1, 225);
                        gameCanvas71.placeTile(GameCanvas2.fromFixed((int)(gameCanvas71.offsetY2 >> 32)), GameCanvas2.fromFixed((int)gameCanvas71.offsetY2) + 11, 315);
                        // This fires only on the tick offsetW first drops below -40, and only when
                        // the last slot is empty. It then snaps offsetW to -50.
                        if (n45 >= -40 && gameCanvas71.offsetW < -40 && gameCanvas71.enemyX[gameCanvas71.lastSlot] == 0) {
                            gameCanvas71.offsetW = -50;
                            gameCanvas71.addScore(GameCanvas2.packPos((int)(gameCanvas71.offsetY2 >> 32) + gameCanvas71.originX, (int)gameCanvas71.offsetY2 + gameCanvas71.originY), -gameCanvas71.tileAt(14, 1, 2));
                        }
                        if (gameCanvas71.subState == 1 && gameCanvas71.lastSlot != -1 && (gameCanvas71.enemyX[gameCanvas71.lastSlot] & 0xFFFF) > 58 && gameCanvas71.subState == 1) {
                            gameCanvas71.subState = 2;
                            gameCanvas71.lastMoveTime = gameCanvas71.baseOffset;
                            int n31 = 40 + 42 * (gameCanvas71.lastSlot & 3) + 2;
                            int n22 = 52 + 83 * (gameCanvas71.lastSlot >> 2);
                            gameCanvas71.addScore(GameCanvas2.packPos(GameCanvas2.toFixed2(n31 + 14) + gameCanvas71.originX, GameCanvas2.toFixed2(n22) + gameCanvas71.originY), -gameCanvas71.tileAt(14, 1, 2));
                        }
                        if (gameCanvas71.targetCount < gameCanvas71.tileAt(16, gameCanvas71.levelIndex, 1)) {
                            int n18 = gameCanvas71.readBits(7);
                            if (gameCanvas71.spawnTotal == 0) {
                                // Until anything has spawned, the draw is folded into 0 to 9, so
                                // the first target always lands on a valid slot.
                                n18 %= 10;
                            }
                            // The slot must be below 10, differ from lastSlot and be empty. A
                            // failed draw simply waits for a later tick.
                            if (n18 < 10 && gameCanvas71.lastSlot != n18 && gameCanvas71.enemyX[n18] == 0) {
                                // 33554490 is 2 << 24 | 58, so a new target starts in state 2 with
                                // its counter at 58, the same count at which a state 1 cell turns
                                // into state 2.
                                gameCanvas71.enemyX[n18] = 33554490;
                                ++gameCanvas71.targetCount;
                                ++gameCanvas71.spawnTotal;
                            }
                        } else if (gameCanvas71.baseOffset - gameCanvas71.lastMoveTime >= 12 && gameCanvas71.spawnTotal == 0 && (gameCanvas71.subState == 3 || gameCanvas71.subState == 2)) {
                            GameInit.resetRound();
                        }
                        if (gameCanvas71.offsetW < 0) {
                            ++gameCanvas71.offsetW;
                        } else if (gameCanvas71.offsetW < -50) {
                            gameCanvas71.offsetW = -50;
                        }
                        if (gameCanvas71.movesLeft != 0 && gameCanvas71.selectedSlot == -1 && gameCanvas71.readBits(7) == 70) {
                            // Slots are picked from 0 to 11. The pick stays selected for 100 ticks
                            // and is then cleared below.
                            gameCanvas71.selectedSlot = gameCanvas71.readBits(7) % 12;
                            gameCanvas71.prevHover = gameCanvas71.baseOffset;
                        }
                        if (gameCanvas71.selectedSlot == -1 || gameCanvas71.prevHover + 100 >= gameCanvas71.baseOffset) break;
                        gameCanvas71.selectedSlot = -1;
                        break;
                    }
                    case 2: {
                        GameCanvas2 gameCanvas72 = GameCanvas2.instance;
                        int n18 = gameCanvas72.spawnDelay;
                        // The first spawn ignores the delay. After any spawn, the delay is set to
                        // 20 ticks.
                        if (gameCanvas72.spawnedCount == 0) {
                            n18 = 0;
                        }
                        if (gameCanvas72.baseOffset > gameCanvas72.gold2 + n18 && gameCanvas72.spawnedCount < gameCanvas72.maxSpawns) {
                            long l10 = GameCanvas2.accumulate(gameCanvas72.homePos, GameCanvas2.packPos(gameCanvas72.originX, gameCanvas72.originY));
                            // gold2 advances even when the launch returns null, so a failed spawn
                            // still waits a full delay before the next try.
                            Actor actor = Actor.launchAt(instance, l10, gameCanvas72.readBits(14) % 100 < gameCanvas72.spawnChance, gameCanvas72.targetType);
                            gameCanvas72.gold2 = gameCanvas72.baseOffset;
                            if (actor != null) {
                                ++gameCanvas72.spawnedCount;
                            }
                        }
                        if (gameCanvas72.movesLeft != 0 && gameCanvas72.prevHover + 120 < gameCanvas72.baseOffset && gameCanvas72.readBits(7) < 7) {
                            gameCanvas72.prevHover = gameCanvas72.baseOffset;
                            Actor.launchBonus(instance, gameCanvas72.homePos);
                        }
                        gameCanvas72.spawnDelay = 20;
                        // During the first 20 ticks, lane items appear with a 30 in 128 chance per
                        // tick. After that the chance is 4 in 128.
                        if (gameCanvas72.readBits(7) < (gameCanvas72.baseOffset < 20 ? 30 : 4)) {
                            int n20 = gameCanvas72.readBits(6) % 3;
                            // Rows fall on y = 42, 106 or 170, one for each of the three draw
                            // results.
                            int n32 = (n20 << 6) + 42;
                            long l11 = GameCanvas2.packPos(GameCanvas2.toFixed2(48), GameCanvas2.toFixed2(n32));
                            int n19 = gameCanvas72.readBits(2);
                            // A draw of 3 is folded into 0, so type 3, from 3 - 0, comes up more
                            // often than types 1 and 2.
                            if (n19 == 3) {
                                n19 = 0;
                            }
                            long l12 = GameCanvas2.packPos(GameCanvas2.toFixed2(2 + gameCanvas72.randomInt(2)), 0);
                            int n33 = 3 - n19;
                            // first free slot, or -1 when all ten are taken
                            int n34 = -1;
                            for (int i5 = 0; i5 < 10; ++i5) {
                                if (gameCanvas72.slotActive[i5] == 0) {
                                    n34 = i5;
                                    break;
                                }
                            }
                            // When all ten slots are busy, the new item is dropped rather than
                            // replacing one.
                            if (n34 != -1) {
                                gameCanvas72.slotActive[n34] = 1;
                                gameCanvas72.timestamps[n34] = l11;
                                gameCanvas72.packedCells[n34] = l12;
                                gameCanvas72.slotTypes[n34] = n33;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        GameCanvas2 gameCanvas73 = GameCanvas2.instance;
                        int n32 = gameCanvas73.baseOffset + GameCanvas2.combine(GameCanvas2.combine(gameCanvas73.periodA, gameCanvas73.periodB), gameCanvas73.periodC) - 2;
                        // Each period must be non-zero or the modulo throws. The shift by the
                        // combined periods minus 2 sets which ticks the three spawns fall on.
                        if (n32 % gameCanvas73.periodA == 0) {
                            gameCanvas73.spawnTile(1);
                        }
                        if (n32 % gameCanvas73.periodB == 0) {
                            gameCanvas73.spawnTile(2);
                        }
                        if (n32 % gameCanvas73.periodC == 0) {
                            gameCanvas73.spawnTile(3);
                        }
                        if (gameCanvas73.movesLeft != 0 && gameCanvas73.selectedSlot == -1 && gameCanvas73.spawnCount < 11 && gameCanvas73.readBits(7) == 70) {
                            int n46;
                            do {
                                // The draw repeats until it lands on an empty cell. The spawnCount
                                // < 11 guard in the condition is what leaves at least one of the
                                // twelve cells free for it to find.
                                n46 = gameCanvas73.readBits(8) % 12;
                            } while (gameCanvas73.enemyX[n46] != 0);
                            ++gameCanvas73.spawnCount;
                            gameCanvas73.selectedSlot = n46;
                            gameCanvas73.prevHover = gameCanvas73.baseOffset;
                        }
                        if (gameCanvas73.selectedSlot != -1 && gameCanvas73.prevHover + 30 < gameCanvas73.baseOffset) {
                            gameCanvas73.selectedSlot = -1;
                            --gameCanvas73.spawnCount;
                        }
                        --gameCanvas73.flashTimer;
                        for (int n22 = 0; n22 < gameCanvas73.enemyX.length; ++n22) {
                            // In case 3 the low 4 bits of a cell hold its kind, with bit 3 a flag
                            // and the low 3 bits a type, and bits 4 to 11 hold its age. A cell
                            // with zero low bits is treated as empty.
                            if ((gameCanvas73.enemyX[n22] & 0xF) == 0) continue;
                            int n47 = ((gameCanvas73.enemyX[n22] & 0xFF0) >> 4) + 1;
                            // A type 2 cell bursts once, on the tick its age equals burstFrame.
                            // The burst jolts targetSmoothX and targetSmoothY by up to about ±1024
                            // each.
                            if ((gameCanvas73.enemyX[n22] & 0xF) == 2 && n47 == gameCanvas73.burstFrame) {
                                int n21 = 40 + (n22 & 3) * 42 + 2;
                                int n18 = 52 + (n22 >> 2) * 83;
                                n21 += 14;
                                gameCanvas73.targetSmoothX += gameCanvas73.readBits(11) - 1024;
                                gameCanvas73.targetSmoothY += gameCanvas73.readBits(11) - 1024;
                                gameCanvas73.addScore(GameCanvas2.packPos(gameCanvas73.originX + GameCanvas2.toFixed2(120 - (120 - gameCanvas73.viewX >> 2)), gameCanvas73.originY + GameCanvas2.toFixed2(284)), -gameCanvas73.tileAt(14, 4, 3));
                                Effects.spawnEffect(42, 0, 0L, GameCanvas2.packPos(gameCanvas73.originX + GameCanvas2.toFixed2(n21), gameCanvas73.originY + GameCanvas2.toFixed2(n18 + 18 + 12)), 0, gameCanvas73.randomInt(360));
                                gameCanvas73.flashTimer = 7;
                            }
                            // Type 2 cells live past age 46 and all others past age 30. Clearing a
                            // cell also lowers spawnCount so the count matches the occupied cells.
                            if (n47 > ((gameCanvas73.enemyX[n22] & 0xF) == 2 ? 46 : 30)) {
                                gameCanvas73.enemyX[n22] = 0;
                                --gameCanvas73.spawnCount;
                            } else {
                                // Only the age field is replaced here; the kind bits are kept.
                                gameCanvas73.enemyX[n22] = gameCanvas73.enemyX[n22] & ~0xFF0 | n47 << 4;
                            }
                            if ((gameCanvas73.enemyX[n22] & 8) != 0) {
                                // The score popup fires once, at age 15 after a hit, and never for
                                // type 3. Type 4 uses the second value from tileAt.
                                if ((gameCanvas73.enemyX[n22] & 7) != 3 && n47 == 15) {
                                    int n21 = 40 + (n22 & 3) * 42 + 2;
                                    int n18 = 52 + (n22 >> 2) * 83;
                                    n21 += 14;
                                    n18 += 21;
                                    int n35 = gameCanvas73.originX + GameCanvas2.toFixed2(n21);
                                    int n36 = gameCanvas73.originY + GameCanvas2.toFixed2(n18);
                                    int n37 = (gameCanvas73.enemyX[n22] & 7) == 4 ? 1 : 0;
                                    Effects.spawnScorePopup(n35, n36, gameCanvas73.tileAt(14, 4, n37) * 5);
                                }
                            }
                        }
                        if (GameCanvas2.isPaused2()) {
                            GameCanvas2 gameCanvas74 = gameCanvas73;
                            int n20 = gameCanvas74.viewX;
                            int n19 = gameCanvas74.viewY;
                            gameCanvas74.targetSmoothY -= 250;
                            gameCanvas74.fireCharge += 2;
                            // fireCharge rises by 2 per firing tick, capped at 7, and drains by 1
                            // on idle ticks.
                            if (gameCanvas74.fireCharge > 7) {
                                gameCanvas74.fireCharge = 7;
                            }
                            int n18 = GameCanvas2.findSlot(n20, n19);
                            int n21 = 1;
                            if (n18 != -1) {
                                int n22 = gameCanvas74.enemyX[n18];
                                // A hit counts only when the cell's offset lies more than 2 above
                                // the cursor row. Otherwise an empty or missed cell may end the
                                // turn if it is the selected slot.
                                if (n22 != 0 && gameCanvas74.getSlotOffset(n18) < n19 - 2) {
                                    n21 = 0;
                                    if ((n22 & 8) == 0) {
                                        int n29 = n18 & 3;
                                        int n30 = n18 >> 2;
                                        int n28 = 40 + n29 * 42 + 2;
                                        int n27 = 52 + n30 * 83;
                                        n28 += 14;
                                        int n26;
                                        if ((n22 & 7) != 1 && (n22 & 7) != 2) {
                                            n26 = 15;
                                            gameCanvas74.addScore(GameCanvas2.packPos(gameCanvas74.originX + GameCanvas2.toFixed2(n28), gameCanvas74.originY + GameCanvas2.toFixed2(n27)), -gameCanvas74.tileAt(14, 4, 2));
                                        } else {
                                            n26 = 0;
                                            gameCanvas74.scoreBase += gameCanvas74.tileAt(14, 4, (n22 & 7) == 2 && (gameCanvas74.enemyX[n18] & 0xFF0) >> 4 > 32 ? 1 : 0) * 5;
                                        }
                                        if ((n22 & 7) == 2 && (gameCanvas74.enemyX[n18] & 0xFF0) >> 4 > 32) {
                                            // A type 2 cell older than 32 is rewritten as type 4
                                            // with the flag set. In both branches bit 3 is set, so
                                            // the same cell cannot be hit twice.
                                            gameCanvas74.enemyX[n18] = gameCanvas74.enemyX[n18] & ~0xFFF | n26 << 4 | 4 | 8;
                                        } else {
                                            gameCanvas74.enemyX[n18] = gameCanvas74.enemyX[n18] & ~0xFF0 | n26 << 4 | 8;
                                        }
                                    }
                                } else if (gameCanvas74.selectedSlot == n18) {
                                    gameCanvas74.nextTurn();
                                    --gameCanvas74.spawnCount;
                                }
                            }
                            if (n21 != 0) {
                                if (n18 == -1) {
                                    // The miss mark is drawn only for x strictly between 16 and
                                    // 224.
                                    if (n20 > 16 && n20 < 224) {
                                        gameCanvas74.graphics.setColor(8406609);
                                        gameCanvas74.graphics.fillRect(n20 - 1, n19 - 1, 2, 2);
                                        gameCanvas74.graphics.setColor(13421772);
                                        gameCanvas74.graphics.drawLine(n20, n19, n20, n19);
                                        Effects.drawEffect(GameCanvas2.packPos(gameCanvas74.originX + GameCanvas2.toFixed2(n20), gameCanvas74.originY + GameCanvas2.toFixed2(n19)), 13421772);
                                        Effects.drawEffect(GameCanvas2.packPos(gameCanvas74.originX + GameCanvas2.toFixed2(n20), gameCanvas74.originY + GameCanvas2.toFixed2(n19)), 8406609);
                                    }
                                } else {
                                    gameCanvas74.graphics.setColor(0);
                                    gameCanvas74.graphics.drawLine(n20 - 1, n19 - 1, n20 - 1, n19 - 1);
                                    gameCanvas74.graphics.setColor(10066329);
                                    gameCanvas74.graphics.drawLine(n20, n19, n20, n19);
                                    Effects.drawEffect(GameCanvas2.packPos(gameCanvas74.originX + GameCanvas2.toFixed2(n20), gameCanvas74.originY + GameCanvas2.toFixed2(n19)), 13421772);
                                }
                            }
                        } else if (gameCanvas73.fireCharge > 0) {
                            --gameCanvas73.fireCharge;
                        }
                        int n19 = gameCanvas73.getKeyMask(false) | gameCanvas73.readDpadMask();
                        gameCanvas73.inputState = 0L;
                        gameCanvas73.clearHeldKeys();
                        if (n19 != 0) {
                            // The anchor stays on a 4 by 3 grid: columns 0 to 3 and rows 0 to 2.
                            gameCanvas73.anchorX = GameCanvas2.clamp(gameCanvas73.anchorX + GameCanvas2.speedX(n19), 0, 3);
                            gameCanvas73.anchorY = GameCanvas2.clamp(gameCanvas73.anchorY + GameCanvas2.speedY(n19), 0, 2);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        GameCanvas2 gameCanvas75 = GameCanvas2.instance;
                        int n19 = gameCanvas75.getKeyMask(false) | gameCanvas75.readDpadMask();
                        gameCanvas75.inputState = 0L;
                        gameCanvas75.clearHeldKeys();
                        if (n19 != 0) {
                            if ((n19 & 8) != 0) {
                                --gameCanvas75.selectionRow;
                                if (gameCanvas75.selectionRow < 0) {
                                    gameCanvas75.selectionRow = 0;
                                }
                            } else if ((n19 & 2) != 0) {
                                ++gameCanvas75.selectionRow;
                                // The selection row is kept within 0 to 4, matching the five hover
                                // slots.
                                if (gameCanvas75.selectionRow > 4) {
                                    gameCanvas75.selectionRow = 4;
                                }
                            }
                            if (gameCanvas75.selectedSlot == gameCanvas75.selectionRow) {
                                gameCanvas75.nextTurn();
                            }
                        }
                        // This spawns on ticks 1, 1 + spawnInterval and so on. spawnInterval must
                        // not be zero.
                        if ((instance.baseOffset - 1) % instance.spawnInterval == 0) {
                            instance.fillSlot(0);
                        }
                        int n20 = 0;
                        while (n20 < 4) {
                            if (instance.enemyX[n20] != 0) {
                                instance.enemyX[n20] = instance.enemyX[n20] & ~0xFFFF | (instance.enemyX[n20] & 0xFFFF) + 1;
                            }
                            ++n20;
                        }
                        if (instance.movesLeft != 0 && instance.selectedSlot == -1 && instance.readBits(7) == 70) {
                            do {
                                // The hover pick is redrawn until it differs from the current
                                // selection row, so it never starts on the player.
                                instance.selectedSlot = instance.readBits(6) % 5;
                            } while (instance.selectedSlot == instance.selectionRow);
                            instance.prevHover = instance.baseOffset;
                        }
                        if (instance.selectedSlot == -1 || instance.prevHover + 50 >= instance.baseOffset) break;
                        instance.selectedSlot = -1;
                        break;
                    }
                    case 5: {
                        // This spawns every tileAt(17, index, 1) ticks, and that value must not be
                        // zero.
                        if (instance.baseOffset % instance.tileAt(17, instance.levelIndex, 1) == 0) {
                            int n20;
                            while ((n20 = ElapsedTimer.nextRandom() & 3) == instance.lastDir && instance.repeatCount >= 1) {
                            }
                            if (n20 == instance.lastDir) {
                                ++instance.repeatCount;
                            } else {
                                instance.lastDir = n20;
                                instance.repeatCount = 0;
                            }
                            long l12 = GameCanvas2.packPos(0, Tuning.dropSpeed);
                            int n38 = -toFixed2(22);
                            // Even lanes enter from below and move up; odd lanes enter from above
                            // and move down.
                            if ((n20 & 1) == 0) {
                                l12 = GameCanvas2.packPos(0, -Tuning.dropSpeed);
                                n38 = toFixed2(320) + toFixed2(22);
                            }
                            long l13 = GameCanvas2.packPos(toFixed2(n20 * 43 + 34 + 21) + instance.originX, n38 + instance.originY);
                            Actor.launch(instance, l13, l12, n20);
                            instance.lastSpawn = instance.baseOffset;
                        }
                        if (instance.movesLeft > 0 && instance.prevHover + 120 < instance.baseOffset && instance.readBits(7) < 7) {
                            instance.prevHover = instance.baseOffset;
                            GameCanvas2 gameCanvas76 = instance;
                            int n18 = (int)(instance.laneOrigin >> 32);
                            int n39 = instance.readBits(2);
                            long l15 = GameCanvas2.packPos(GameCanvas2.toFixed2(n18 + n39 * 43 + 21) + instance.originX, GameCanvas2.toFixed2(160) + instance.originY);
                            Actor.launchBonus(gameCanvas76, l15);
                        }
                        // updateAll runs on ticks 30, 110, 190 and so on.
                        if ((instance.baseOffset - 30) % 80 == 0) {
                            Actor.updateAll(instance);
                        }
                    }
                }
                return;
            }
        }
    }

}
