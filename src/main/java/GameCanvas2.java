import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Core game state together with the angle and fixed-point vector helpers.
 */
public final class GameCanvas2 implements Runnable {

    boolean promoDialogShown;
    boolean quitDialogShown;
    Image dialogImage;
    private boolean openLinkOnQuit;
    private boolean quitRequested;
    __Entry entry;

    static GameCanvas2 instance;
    int frameBudgetMs = 100;
    // Milliseconds per pixel of ScrollingText's smooth scrolling (mode 1): 2 pixels per 100 ms
    // frame, the pace of its key-driven scrolling.
    int scrollSpeed = 50;
    protected GameScreen screen;
    protected Display display;
    public final Object lock = new Object();
    public MidiPlayer musicPlayer;
    public String[] musicFiles = {"/res000.mid", "/res001.mid", "/res002.mid", "/res003.mid", "/res004.mid", "/res005.mid",
            "/res006.mid", "/res007.mid", "/res008.mid"};
    public int[] trackLengths = {1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576};
    public int[] clipStack = new int[72];
    private int soundLevel = 1;
    private int savedSoundLevel = 1;
    private int[] sinTable = new int[91];
    int[] loadProgress;
    protected final byte[] dataBuffer;
    private DataInputStream imageStream;
    private int neededGroups;
    private int nextImage;
    private int neededRangeStart;
    private int neededRangeEnd;
    private boolean loaded;
    private boolean imagesDone;
    private boolean showLoading;
    private boolean tasksDone;
    private long loadStartTime;
    private boolean loadPassStarted;
    byte[][] outfits;
    byte[][] imageInfo;
    byte[][] palettes;
    int paletteCount;
    Image[] images;
    byte[] imageNeeded;
    int imageCount;
    private boolean skipGroupData;
    private int groupType;
    private int groupWidth;
    private int groupHeight;
    private int pngLength;
    private byte[] groupData;
    private boolean groupBuffered;
    Font[] fonts;
    private byte[][] outlineOffsets;
    private long heldActions;
    private long releasedActions;
    private long heldKeys;
    private long heldNegativeKeys;
    private long releasedKeys;
    private long releasedNegativeKeys;
    private int lastPressTime;
    private int lastReleaseTime;
    private int pressFrame;
    private int selectKey;
    int[][] tables;
    int[] tableColumns;
    private int[] tanTable;
    final ScrollingText[] scrollingTexts;
    short[] lineLengths;
    private String[] softHyphenTexts;
    char alignMarker;
    private int[] crcTable;
    private Thread[] workers;
    int frameNumber;
    volatile int runState;
    long[] screenTriggers;
    private int[] screenCursors;
    private ElapsedTimer gameClock;
    int screenId;
    private int pendingEvent;
    private int[] keyBindings;
    private int[] listTriggers;
    private int screenStartTime;
    private int listCount;
    private int screenDeadline;
    int paintTime;
    boolean repaintPending;
    boolean fullRedrawPending;
    private ScrollingText activeText;
    private int listRowCount;
    private int listCursor;
    private boolean readyActionDone;
    private boolean threadStarted;
    boolean screenPainted;
    private boolean switchingScreen;
    private int lastScrollerState;
    private int[] previousScreens;
    boolean[] dirtyTiles;
    final long spawnPoint;
    final int gridLeft;
    final int gridTop;
    final int gridColumnWidth;
    final int gridRowHeight;
    final long boardTopLeft;
    final long boardBottomRight;
    final int[] rowYs;
    private Hero firstEntity;
    private boolean nodesDirty;
    private byte[] packedGrid;
    private Hero[] nodeTable;
    private byte nextNodeSlot;
    private int nodeCount;
    Image backImage;
    Graphics graphics;
    int viewCol;
    int viewRow;
    boolean groundDirty;
    boolean fullRedraw;
    StringBuffer textBuffer;
    boolean driveAssist;
    boolean hasSavedGame;
    private byte highestLevel;
    // The splash's sound answer: on a first start (no "gamedata") the sound level is taken from it.
    private boolean soundEffectsOn = app.splash.SplashCanvas.soundOn;
    private boolean dialogConfirmed;
    private int loadRequest;
    private int loadSteps;
    private boolean levelLoadPending;
    Effects[] sparkles;
    boolean unitsReady;
    int messageCount;
    int messageStart;
    final String[] labels;
    final byte[] messageKinds;
    private boolean labelsDirty;
    Player2 playerVehicle;
    long[][][] outlinePoints;
    boolean fromDelivery;
    private boolean levelParsed;
    private byte[] tileGrid;
    final byte[] startCellX;
    final byte[] startCellY;
    int regionCols;
    int regionRows;
    int regionWidth;
    int regionHeight;
    int[] codeValues;
    byte[] codeTypes;
    byte[][] regionLists;
    private int codeCount;
    int cityTick;
    private boolean deliveryStarted;
    final ElapsedTimer levelClock;
    private int progressPhase;
    Effects[] units;
    int unitTotal;
    boolean poolCreated;
    char[] numberChars;
    private int randomBits;
    private int randomBitPos;
    private int stepX;
    private int stepY;
    private int[] effectTypes;
    private long[] effectPositions;
    private long[] effectVelocities;
    private int[] effectFrames;
    private int roundVariant;
    private int roundStage;
    final ElapsedTimer roundClock;
    int miniGameType;
    int roundScore;
    int runTotal;
    int bonusesCaught;
    int roundLevel;
    int passScore;
    int roundLength;
    boolean roundPassed;
    int bonusesLeft;
    int districtGroup;
    private int orderIndex;
    int bonusSlot;
    int bonusTick;
    int playOriginX;
    int playOriginY;
    int roundTick;
    private int roundStartTick;
    int roundTimeLeft;
    int[] cellStates;
    private boolean hudDirty;
    int lastLaneSpawnTick;
    int lastLane;
    int laneRepeats;
    int laneActorCount;
    int pickupCount;
    int targetIndex;
    boolean targetLocked;
    int targetTimer;
    private byte[] laneDirections;
    Actor platform;
    long routeStart;
    long routeEnd;
    int occupiedCells;
    int cellsSpawned;
    int targetSlot;
    int slotPhaseTick;
    int slotPhase;
    int routeCost;
    long lastSpawnTick;
    public int liveUnits;
    Actor selector;
    Actor backupRoute;
    int unitSpawnDelay;
    int maxUnits;
    int unitDuration;
    int idleChance;
    int enemyCount;
    int enemiesLeft;
    int kind3Period;
    private int aimSmoothX;
    private int aimSmoothY;
    int aimEaseX;
    int aimEaseY;
    private int jitterTimerX;
    private int jitterTimerY;
    private int jitterFromX;
    private int jitterFromY;
    private int jitterToX;
    private int jitterToY;
    private int aimCol;
    int aimRow;
    int aimX;
    int aimY;
    int filledCells;
    int recoil;
    int flashLevel;
    int burstAge;
    int trackLength;
    short[] trackLeft;
    short[] trackRight;
    int catcherLane;
    int dropInterval;
    int trackHead;
    int trackScroll;
    int lastCatchTick;
    int leftPhase;
    int rightPhase;
    int leftFrom;
    int leftTo;
    int rightFrom;
    int rightTo;
    int[] landingTicks;
    int[] piecePositions;
    int slotCount;
    Actor arrowActor;
    boolean routeActive;
    private boolean allGamesCleared;
    private boolean[] gamesPassed;
    int[] bestScores;
    public int resultFlags;
    int vehicleChoice;
    int loadMode;
    byte weaponMode;
    int mission;
    int levelMoney;
    int comboCount;
    int levelStartTick;
    int tabSlideStart;
    int moneyGoal;
    private boolean missionDone;
    private boolean missionFailed;
    int[] moneyByLevel;
    int[][] regionRects;
    int[] regionCounts;
    private boolean briefingShown;
    public int briefingLevel;
    public int briefingPage;
    private long briefingCenter;
    boolean sessionActive;
    private static int[] thresholds = {853, 1706};
    static final int[] bonusValues = {600, 200};
    private byte[][] locationCounts;
    byte[][] locationX;
    byte[][] locationY;
    byte orderCount;
    byte[] orderLocations;
    byte[] orderTypes;
    int[] orderAges;
    private int shopIndex;
    private int hintTime;
    private int hintUnitPos;
    private int nextOrderTick;
    boolean orderPoolReady;
    byte deliveredCount;
    Effects[] customers;
    Player2[] trafficCars;
    int trafficCount;
    Player2[] pushBlocks;
    int pushBlockCount;
    private byte[] blockLooks;
    Tower[] roamers;
    int roamerCount;
    private long savedPlayerPos;
    private byte[] joinGrid;
    int viewRowStart;
    int viewRowEnd;
    int viewColStart;
    int viewColEnd;
    boolean fogEnabled;
    int bottomInset;
    private long cameraLead;
    long cameraPos;
    int viewLeft;
    int viewTop;
    int cameraPixelX;
    int cameraPixelY;
    int[] statusValues;
    int shownMoney;
    public boolean leftSoftIsGameKey;

    /**
     * Creates the canvas and its default runtime state.
     */
    GameCanvas2(__Entry entry)
    {
        // Builds the quarter-wave sine table (16.16 fixed point) by rotating a
        // unit vector one degree at a time in 8.24 fixed point.
        long sin = 0L;
        long cos = 16777216L;
        long oneMinusCos = 2555L;
        long sinStep = 292802L;
        // Each pass rotates (cos, sin) by one degree in 8.24 fixed point. 16777216 is 1 << 24,
        // i.e. 1.0, and the two constants are 1 - cos(1°) and sin(1°) scaled by 2^24 (0.0001523 *
        // 2^24 ≈ 2555, 0.017452 * 2^24 ≈ 292802). The table has 91 entries, so index 0 stays 0 and
        // indices 1..90 are filled.
        for (int degree = 0; degree < 90; degree++) {
            // The old cos must be kept because the sin update needs the value from before this
            // step's rotation.
            long prevCos = cos;
            cos -= (oneMinusCos * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * prevCos >> 24) - (oneMinusCos * sin >> 24);
            // Shifting right by 8 turns 8.24 into 16.16, so sinTable[90] ends up close to 65536
            // (1.0).
            this.sinTable[degree + 1] = (int) (sin >> 8);
        }
        this.loadProgress = new int[2];
        this.dataBuffer = new byte[65080];
        this.loadPassStarted = false;
        this.outfits = new byte[93][];
        this.fonts = new Font[2];
        this.outlineOffsets = new byte[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        this.selectKey = -5;
        this.scrollingTexts = new ScrollingText[4];
        this.lineLengths = new short[20];
        this.workers = new Thread[4];
        this.runState = 0;
        this.screenTriggers = new long[73];
        this.screenCursors = new int[73];
        this.gameClock = new ElapsedTimer(null);
        this.screenId = 0;
        this.pendingEvent = -1;
        this.keyBindings = new int[6];
        this.listTriggers = new int[16];
        this.screenDeadline = Integer.MAX_VALUE;
        this.switchingScreen = false;
        this.lastScrollerState = -128;
        this.previousScreens = new int[73];
        this.dirtyTiles = new boolean[165];
        this.spawnPoint = packLong(pixelsToWorld(24), pixelsToWorld(264));
        this.gridLeft = pixelsToWorld(64);
        this.gridTop = pixelsToWorld(233);
        this.gridColumnWidth = pixelsToWorld(35);
        this.gridRowHeight = pixelsToWorld(32);
        this.boardTopLeft = packLong(32, 112);
        this.boardBottomRight = packLong(207, 208);
        this.rowYs = new int[]{177, 115, 53, -9};
        this.packedGrid = new byte[8800];
        this.nodeTable = new Hero[128];
        this.backImage = null;
        this.graphics = null;
        this.viewCol = 0;
        this.viewRow = 0;
        this.groundDirty = false;
        this.fullRedraw = true;
        this.textBuffer = new StringBuffer(100);
        this.sparkles = new Effects[3];
        this.labels = new String[15];
        this.messageKinds = new byte[15];
        this.tileGrid = new byte[8800];
        this.startCellX = new byte[3];
        this.startCellY = new byte[3];
        this.cityTick = 0;
        this.levelClock = new ElapsedTimer(this.gameClock);
        this.units = new Effects[64];
        this.numberChars = new char[11];
        this.randomBits = ElapsedTimer.nextRandom();
        this.randomBitPos = 0;
        this.stepX = pixelsToWorld(1) / 16;
        this.stepY = pixelsToWorld(1) / 16;
        this.effectTypes = new int[10];
        this.effectPositions = new long[10];
        this.effectVelocities = new long[10];
        this.effectFrames = new int[10];
        this.roundClock = new ElapsedTimer(this.gameClock);
        this.cellStates = new int[12];
        this.lastLaneSpawnTick = 0;
        this.lastLane = -1;
        this.laneRepeats = 0;
        this.targetIndex = -1;
        this.targetLocked = false;
        this.laneDirections = new byte[4];
        this.unitSpawnDelay = 20;
        this.jitterTimerY = 45;
        this.landingTicks = new int[4];
        this.piecePositions = new int[4];
        this.gamesPassed = new boolean[6];
        this.bestScores = new int[6];
        this.moneyByLevel = new int[7];
        this.regionRects = new int[10][];
        this.regionCounts = new int[10];
        this.locationCounts = new byte[3][4];
        this.locationX = new byte[3][];
        this.locationY = new byte[3][];
        this.orderLocations = new byte[5];
        this.orderTypes = new byte[5];
        this.orderAges = new int[5];
        this.orderPoolReady = false;
        this.customers = new Effects[5];
        this.trafficCars = new Player2[2];
        this.pushBlocks = new Player2[4];
        this.blockLooks = new byte[16];
        this.roamers = new Tower[2];
        this.joinGrid = new byte[8800];
        this.statusValues = new int[20];
        // The static reference always points to the most recently constructed canvas.
        instance = this;
        this.entry = entry;
    }

    /**
     * Packs four 16-bit values into one long.
     */
    private static long packShorts(int first, int second, int third, int fourth)
    {
        // Layout is first in bits 48..63, second in 32..47, third in 16..31 and fourth in 0..15.
        // Each argument is expected to fit in 16 bits.
        return (long) first << 48 | (long) second << 32 | third << 16 | fourth;
    }

    static int midShort(long packed)
    {
        // The mask makes the result unsigned, in 0..65535, even when bit 15 is set.
        return (int) (packed >> 16) & 0xffff;
    }

    static int lowShort(long packed)
    {
        return (int) packed & 0xffff;
    }

    /**
     * Stops background playback.
     */
    public final void stopMusic()
    {
        MidiPlayer.stopTrack();
    }

    /**
     * Starts playback of one music resource when sound is enabled.
     */
    private void startTrack(int trackId)
    {
        // A sound level of zero means tracks are neither loaded nor played.
        if (this.soundLevel != 0) {
            MidiPlayer.loadTrack(trackId);
            MidiPlayer.playTrack(trackId);
        }
    }

    /**
     * Enables or disables music playback, remembering the previous level.
     */
    private void toggleMusic(boolean enable)
    {
        // Nothing happens when music is already in the requested state, so a repeated disable
        // never overwrites the saved level with 0.
        if (enable != this.soundLevel > 0) {
            if (enable) {
                this.soundLevel = this.savedSoundLevel;
                return;
            }
            // The current level is remembered so that re-enabling restores it rather than a fixed
            // default.
            this.savedSoundLevel = this.soundLevel;
            this.soundLevel = 0;
        }
    }

    /**
     * Returns a localized string by text id.
     */
    static String textAt(int index)
    {
        // A negative id means no text and returns null, not an array exception.
        if (index < 0) {
            return null;
        }
        return UiStrings.texts[index];
    }

    /**
     * Adds an angle delta and wraps the result to the 0..359 range.
     */
    static int addAngle(int base, int delta)
    {
        int result;
        // The loops accept any magnitude, wrapping by whole turns. For example, 350 + 30 gives 20,
        // and -30 + 0 gives 330. The cost grows with the number of turns.
        for (result = base + delta; result < 0; result += 360) {
        }
        for (; result >= 360; result -= 360) {
        }
        return result;
    }

    /**
     * Returns the wrapped difference between two angles in degrees.
     */
    static int angleDiff(int angle, int reference)
    {
        int diff;
        if ((diff = angle - reference) > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        return diff;
    }

    static int normalizeAngle(int angle)
    {
        while (angle < 0) {
            angle += 360;
        }

        while (angle >= 360) {
            angle -= 360;
        }

        return angle;
    }

    static int signOf(int value)
    {
        if (value == 0) {
            return 0;
        } else {
            return value < 0 ? -1 : 1;
        }
    }

    static int absInt(int value)
    {
        return value < 0 ? -value : value;
    }

    static int maxInt(int a, int b)
    {
        return a > b ? a : b;
    }

    static int minInt(int a, int b)
    {
        return a < b ? a : b;
    }

    static int clampInt(int value, int min, int max)
    {
        return value < min ? min : (value > max ? max : value);
    }

    final int cosScaled(int angle, int scale)
    {
        return this.sinScaled(angle + 90, scale);
    }

    final int sinScaled(int angle, int scale)
    {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90; the next step lifts it to
        // 270.
        angle %= 360;
        long sine = 0L;
        if (angle < 0) {
            angle += 360;
        }

        // Each quadrant is folded back onto the 0..90 table. Quadrant 1 mirrors around 90,
        // quadrant 2 negates, and quadrant 3 mirrors and negates. Angle 90 lands in quadrant 1 as
        // sinTable[90], which is why the table holds 91 entries.
        switch (angle / 90) {
            case 0:
                sine = (long) this.sinTable[angle];
                break;
            case 1:
                sine = (long) this.sinTable[180 - angle];
                break;
            case 2:
                sine = (long) (-this.sinTable[angle - 180]);
                break;
            case 3:
                sine = (long) (-this.sinTable[360 - angle]);
                break;
            default:
                break;
        }

        // The table is 16.16, so multiplying by scale and shifting by 16 yields scale * sin. For
        // example, sinScaled(30, 100) is about 32768 * 100 >> 16 = 50.
        return (int) (sine * (long) scale >> 16);
    }

    final int randomBelow(int bound)
    {
        // A bound of zero throws ArithmeticException from the remainder.
        return absInt(ElapsedTimer.nextRandom()) % bound;
    }

    // A random value from low up to, but not including, high.
    static int randomBetween(int low, int high)
    {
        return low + absInt(ElapsedTimer.nextRandom()) % (high - low);
    }

    static int dirX(int mask)
    {
        // Direction bits are 1 up, 2 right, 4 down and 8 left, and they may be combined. Opposite
        // bits cancel, so mask 10 gives 0.
        return ((mask & 2) == 0 ? 0 : 1) + ((mask & 8) == 0 ? 0 : -1);
    }

    static int dirY(int mask)
    {
        // Bit 4 moves +1 and bit 1 moves -1 on y, so y grows downward.
        return ((mask & 4) == 0 ? 0 : 1) + ((mask & 1) == 0 ? 0 : -1);
    }

    // One menu step: up or left gives -1, down or right +1.
    static int directionDelta(int mask)
    {
        return dirX(mask) + dirY(mask);
    }

    /**
     * Returns the opposite direction bit.
     */
    static int oppositeDir(int dir)
    {
        switch (dir) {
            case 1:
                return 4;
            case 2:
                return 8;
            case 4:
                return 1;
            case 8:
                return 2;
            default:
                // Anything other than a single direction bit, including combined diagonals, maps
                // to 0.
                return 0;
        }
    }

    /**
     * Returns the direction bit a quarter turn counter-clockwise.
     */
    static int turnLeft(int dir)
    {
        switch (dir) {
            case 1:
                return 8;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Returns the direction bit a quarter turn clockwise.
     */
    static int turnRight(int dir)
    {
        switch (dir) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 4:
                return 8;
            case 8:
                return 1;
            default:
                return 0;
        }
    }

    static long packLong(int hi, int lo)
    {
        // The low half is masked so that a negative lo does not sign-extend over the high 32 bits.
        return (long) hi << 32 | lo & 0xffffffffL;
    }

    final long polarVector(int angle, int length)
    {
        // The sine component is negated, so a 90 degree angle points toward negative y, consistent
        // with dirY where up is negative.
        return packLong(this.cosScaled(angle, length), -this.sinScaled(angle, length));
    }

    static int hiInt(long packed)
    {
        return (int) (packed >> 32);
    }

    static int loInt(long packed)
    {
        return (int) packed;
    }

    static long addFixed(long a, long b)
    {
        // Each half is added separately and wraps within 32 bits, so a carry out of the low half
        // never reaches the high half.
        return (long) (hiInt(a) + hiInt(b)) << 32 | (loInt(a) + loInt(b)) & 0xffffffffL;
    }

    static long subFixed(long a, long b)
    {
        return (long) (hiInt(a) - hiInt(b)) << 32 | (loInt(a) - loInt(b)) & 0xffffffffL;
    }

    static long scaleBy(long v, int factor)
    {
        // The per-half products are plain int multiplications and wrap on overflow.
        return (long) (hiInt(v) * factor) << 32 | (loInt(v) * factor) & 0xffffffffL;
    }

    final long mulFixed(long v, int factor)
    {
        int hi = fixedMul(hiInt(v), factor);
        return packLong(hi, fixedMul(loInt(v), factor));
    }

    static long divScalar(long v, int divisor)
    {
        // Integer division truncates toward zero in each half. A divisor of zero throws
        // ArithmeticException.
        return (long) (hiInt(v) / divisor) << 32 | (loInt(v) / divisor) & 0xffffffffL;
    }

    final long divFixed(long v, int divisor)
    {
        int hi = fixedDiv(hiInt(v), divisor);
        return packLong(hi, fixedDiv(loInt(v), divisor));
    }

    static long negateFixed(long v)
    {
        // This negates both halves at once. ~v inverts each half, and adding 1 to the low half
        // completes its two's complement. When the low half is 0, that +1 carries into the high
        // half on its own. Otherwise 1 << 32 is added explicitly to finish the high half. For
        // example, (3, 0) becomes (-3, 0), and (3, 5) becomes (-3, -5).
        return ~v + (1L << (loInt(v) == 0 ? 0 : 32) | 1L);
    }

    final boolean withinRadius(long point, int radius)
    {
        // The halves are widened to long before squaring so that values above about 46340 do not
        // overflow int.
        long x = hiInt(point);
        long y = loInt(point);
        // The comparison is strict, so a point exactly on the radius counts as outside.
        return x * x + y * y < (long) radius * radius;
    }

    final long rotateVec(long v, int angle)
    {
        int x = hiInt(v);
        int y = loInt(v);
        // This is the standard 2D rotation (x cos a - y sin a, y cos a + x sin a), with each trig
        // value scaled directly by the component instead of multiplied afterwards.
        return packLong(this.cosScaled(angle, x) - this.sinScaled(angle, y), this.cosScaled(angle, y) + this.sinScaled(angle, x));
    }

    /**
     * Returns the direction of a packed vector in degrees.
     */
    final int angleOf(long v)
    {
        int x = hiInt(v);
        int y = loInt(v);

        // A zero vector takes this branch and returns 270.
        if (x == 0) {
            return (y > 0) ? 90 : 270;
        }

        if (y == 0) {
            return (x > 0) ? 0 : 180;
        }

        int ax = absInt(x);
        int ay = absInt(y);

        // In each quadrant the smaller component is divided by the larger one, so the ratio passed
        // to atanDegrees never exceeds 1.0. The angle is then built outward from the nearest
        // axis.
        if (x > 0) {
            if (y > 0) {
                return (ax > ay)
                        ? atanDegrees(fixedDiv(ay, ax))
                        : 90 - atanDegrees(fixedDiv(ax, ay));
            } else {
                return (ax > ay)
                        ? 360 - atanDegrees(fixedDiv(ay, ax))
                        : 270 + atanDegrees(fixedDiv(ax, ay));
            }
        } else {
            if (y > 0) {
                return (ax > ay)
                        ? 180 - atanDegrees(fixedDiv(ay, ax))
                        : 90 + atanDegrees(fixedDiv(ax, ay));
            } else {
                return (ax > ay)
                        ? 180 + atanDegrees(fixedDiv(ay, ax))
                        : 270 - atanDegrees(fixedDiv(ax, ay));
            }
        }
    }

    // Loads resources in time slices; returns true once everything is loaded and at least a second has passed.
    private boolean pumpLoad(int groupMask) {
        GameCanvas2 self = this;
        long now = System.currentTimeMillis();
        // First call of a loading pass: this records the start time and turns the pending request
        // bits into work bits (1 game data, 2 saved state, 4 back buffer). progress[0] is the
        // total step count and progress[1] the completed count.
        if (!self.loadPassStarted) {
            self.loadStartTime = now;
            GameCanvas2 game = instance;
            int count = 0;
            if ((game.loadRequest & 2) != 0) {
                game.loadSteps |= 2;
                count++;
            }
            if ((game.loadRequest & 1) != 0) {
                game.loadSteps |= 1;
                count++;
            }
            if (game.backImage == null) {
                game.loadSteps |= 4;
                count++;
            }
            game.loadRequest = 0;
            self.tasksDone = (count == 0);
            if (!self.tasksDone) {
                self.loadProgress[0] = count;
                self.loadProgress[1] = 0;
            }
            self.loadPassStarted = true;
        }
        // A new mask, or any leftover range, restarts the per-frame bookkeeping. This call only
        // resets state and returns false; loading happens on later calls.
        if (groupMask != self.neededGroups || -1 != self.neededRangeStart || -1 != self.neededRangeEnd) {
            self.neededGroups = groupMask;
            self.neededRangeStart = -1;
            self.neededRangeEnd = -1;
            int pending = 0;
            if (self.tasksDone) {
                self.loadProgress[0] = 0;
                self.loadProgress[1] = 0;
            }
            for (int i = 0; i < self.imageCount; i++) {
                self.imageNeeded[i] = 0;
            }
            // Only entries 5..92 can be active, because isFrameActive rejects indices 4 and below.
            // A frame is needed if any active entry references it.
            for (int i = 0; i < 93; i++) {
                if (self.isFrameActive(i)) {
                    int frameTotal = self.getFrameCount(i);
                    for (int j = 0; j < frameTotal; j++) {
                        int imageIndex = self.getFrameIndex(i, j);
                        self.imageNeeded[imageIndex] = 1;
                    }
                }
            }
            // Frames that are no longer needed are dropped so they can be collected. Needed frames
            // that are already loaded are kept, so pending counts only the missing ones.
            for (int i = 0; i < self.imageCount; i++) {
                if (self.imageNeeded[i] == 0) {
                    self.images[i] = null;
                } else if (self.images[i] == null) {
                    pending++;
                }
            }
            // Loading restarts from frame 0. skipGroupData makes loadNextImage skip the data of
            // unneeded groups.
            self.nextImage = 0;
            self.skipGroupData = true;
            self.imagesDone = (pending == 0);
            self.showLoading = true;
            self.loaded = true;
            self.loadProgress[0] += pending;
            return false;
        }
        // The work steps run one after another while each one reports progress. The loop yields
        // once frameBudgetMs has passed since this call began, so a single call stays roughly
        // within one frame's time.
        if (!self.loaded || !self.imagesDone || !self.showLoading || !self.tasksDone) {
            while (true) {
                boolean changed = false;
                if (!self.imagesDone)                { self.imagesDone    = self.loadAllImages(); changed = true; }
                else if (!self.showLoading)             { self.showLoading      = true;                 changed = true; }
                else if (!self.loaded)          { self.loaded   = true;                 changed = true; }
                else if (!self.tasksDone) {
                    GameCanvas2 game = instance;
                    if ((game.loadSteps & 1) != 0) {
                        game.loadGameData("gamedata");
                        game.loadSteps &= ~1;
                        game.loadProgress[1]++;
                    } else if ((game.loadSteps & 2) != 0) {
                        GameInit.instance.loadLvl();
                        game.loadSteps &= ~2;
                        game.loadProgress[1]++;
                    } else if ((game.loadSteps & 4) != 0) {
                        if (game.backImage == null) {
                            game.backImage = Image.createImage(264, 360);
                            game.graphics  = game.backImage.getGraphics();
                        }
                        game.loadSteps &= ~4;
                        game.loadProgress[1]++;
                    }
                    // Each pass handles one work bit in the order 1, 2, 4. tasksDone becomes true only
                    // when no bits remain.
                    self.tasksDone = (game.loadSteps == 0);
                    changed = true;
                }
                if (!changed) break;
                if (System.currentTimeMillis() - now >= (long) self.frameBudgetMs) return false;
            }
            return false;
        }
        // Even when everything is already loaded, the loading screen stays up at least 1000 ms
        // from the first call. The reset of loadPassStarted lets the next load start fresh.
        if (now - self.loadStartTime >= 1000L) {
            self.loadPassStarted = false;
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
            bytesRead = GameCanvas2.readFully(data, this.dataBuffer, 0, 65080);
            data.close();
        } catch (Exception resourceReadEx) {
        }
        return bytesRead;
    }

    private int loadSizedResource(String fileName, int bytesToRead, boolean append) {
        int bytesLoaded = 0;

        try {
            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(fileName));

            // The first unsigned short is the payload length, so up to 65535 bytes are read into
            // the shared buffer.
            bytesLoaded = dataStream.readUnsignedShort();

            if (bytesLoaded > 0) {
                GameCanvas2.readFully(dataStream, this.dataBuffer, 0, bytesLoaded);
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
        for (boolean loaded = false; this.nextImage < this.imageCount && !loaded; loaded = this.loadNextImage()) {
        }

        // After the last frame the stream is closed and the direction counts are derived. This
        // requires the first frame of every active entry to be loaded.
        if (this.nextImage == this.imageCount) {
            try {
                this.imageStream.close();
            } catch (Exception closeEx) {
            }

            this.imageStream = null;

            for (int outfit = 0; outfit < 93; ++outfit) {
                if (this.isFrameActive(outfit)) {
                    int frameCount = this.getFrameCount(outfit);
                    if (frameCount > 0) {
                        Image frameImage = this.getFrameImage(outfit, 0);
                        byte[] outfitData = this.outfits[outfit];
                        // A header word of 7 means a tiled entry. Its direction count comes from
                        // the cells in the sheet, or from the frame count when the cell width is
                        // 0. Other entries have 4-byte frame records after a 9-byte header. For
                        // example, a word of 47 gives (47-7)/4 = 10 frames.
                        int recordBytes = ((outfitData[0] & 255) << 8 | outfitData[1] & 255) - 7;
                        if (recordBytes != 0) {
                            outfitData[8] = (byte) (recordBytes / 4);
                        } else {
                            int cellWidth = outfitData[6] & 255;
                            int cellHeight = outfitData[7] & 255;
                            // Example: a 64x32 sheet with 16x16 cells gives 4*2 = 8 cells.
                            int cellCount = cellWidth == 0 ? frameCount : frameImage.getWidth() / cellWidth * (frameImage.getHeight() / cellHeight);
                            outfitData[8] = (byte) cellCount;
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
            if (this.imageStream == null) {
                this.imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                this.imageStream.skipBytes(5);
            }

            int frameFlags = this.getFrameFlags(this.nextImage);
            // A change in group flags from the previous frame means a new group in the /images
            // stream. If the previous group's data was never consumed, it is skipped here so the
            // stream stays aligned.
            if (this.nextImage != 0 && frameFlags != this.getFrameFlags(this.nextImage - 1)) {
                this.groupBuffered = false;
                if (this.skipGroupData) {
                    int groupLength;
                    this.groupType = this.imageStream.readUnsignedByte();
                    // Type 2 groups store a width and height followed by width*height bytes. Other
                    // types store a 16-bit byte length.
                    if (this.groupType == 2) {
                        this.groupWidth = this.imageStream.readUnsignedShort();
                        this.groupHeight = this.imageStream.readUnsignedShort();
                        groupLength = this.groupWidth * this.groupHeight;
                    } else {
                        groupLength = this.imageStream.readUnsignedShort();
                    }

                    this.imageStream.skipBytes(groupLength);
                }

                this.skipGroupData = true;
            }

            // Consecutive frames with the same group flags reuse the data already read, so the
            // stream is read only for the first loaded frame of a group.
            boolean hasPrev = this.hasPreviousFrame(frameFlags, this.nextImage);
            if (this.imageNeeded[this.nextImage] == 1 && this.images[this.nextImage] == null) {
                this.skipGroupData = false;

                if (!hasPrev) {
                    this.groupType = this.imageStream.readUnsignedByte();
                }

                if (this.groupType == 2) {
                    int basePalette = (this.imageInfo[this.nextImage][0] & 255) << 8 | this.imageInfo[this.nextImage][1] & 255;
                    int paletteFlags = this.imageInfo[this.nextImage][2] & 255;
                    if (!hasPrev) {
                        this.groupWidth = this.imageStream.readUnsignedShort();
                        this.groupHeight = this.imageStream.readUnsignedShort();
                        this.groupData = new byte[this.groupWidth * this.groupHeight];
                        this.groupBuffered = true;
                        GameCanvas2.readFully(this.imageStream, this.groupData, 0, this.groupWidth * this.groupHeight);
                    }

                    // The high nibble of the flags byte selects a 1-based palette override. A
                    // value of 0, or one above paletteCount, keeps the palette chosen by
                    // basePalette. The nibble is then cleared before the flags are passed on.
                    byte[] palette = this.palettes[basePalette];
                    byte highBits = (byte) (paletteFlags & 240);
                    if (highBits != 0) {
                        int override = (paletteFlags & 240) >> 4;
                        if (override > 0 && override <= this.paletteCount) {
                            palette = this.palettes[override - 1];
                        }

                        paletteFlags &= -241;
                    }

                    int outLen = this.encodePng(this.dataBuffer, this.groupData, this.groupWidth, this.groupHeight, palette, paletteFlags, true);
                    frameImage = Image.createImage(this.dataBuffer, 0, outLen);
                }

                if (frameImage == null) {
                    int spriteFlags = this.imageInfo[this.nextImage][2] & 255;
                    int paletteIndex = (spriteFlags & 240) >> 4;
                    if (paletteIndex > 0 && paletteIndex <= this.paletteCount) {
                        frameImage = this.readPngImage(hasPrev, this.palettes[paletteIndex - 1]);
                    } else {
                        if (!hasPrev) {
                            this.pngLength = this.imageStream.readUnsignedShort();
                            GameCanvas2.readFully(this.imageStream, this.dataBuffer, 0, this.pngLength);
                            this.groupBuffered = true;
                            this.groupData = null;
                        } else if (this.groupData != null) {
                            // Restores the saved chunk bytes at offset 41 before reuse. This
                            // undoes a palette substitution made for an earlier frame of the same
                            // group.
                            System.arraycopy(this.groupData, 0, this.dataBuffer, 41, this.groupData.length);
                        }

                        frameImage = Image.createImage(this.dataBuffer, 0, this.pngLength);
                    }
                }

                loaded = true;
                ++this.loadProgress[1];
                this.images[this.nextImage] = frameImage;
            }
        } catch (Exception loadEx) {
        }

        ++this.nextImage;
        return loaded;
    }

    private boolean isFrameActive(int outfit) {
        boolean active = outfit > 4 && this.outfits[outfit] != null;
        if (active) {
            int flags = this.tableCell(6, outfit, 0);
            active = (flags & this.neededGroups) != 0 || this.neededRangeStart <= outfit && outfit <= this.neededRangeEnd;
        }

        return active;
    }

    private boolean hasPreviousFrame(int frameFlags, int imageIndex) {
        boolean hasPrev = false;
        // Recurses back through the group until it finds a loaded frame. Without groupBuffered set, the
        // buffer holds no usable data.
        if (this.groupBuffered && imageIndex > 0 && frameFlags == this.getFrameFlags(imageIndex - 1)) {
            hasPrev = this.images[imageIndex - 1] != null ? true : this.hasPreviousFrame(frameFlags, imageIndex - 1);
        }

        return hasPrev;
    }

    private int getFrameFlags(int imageIndex) {
        byte[] data = this.imageInfo[imageIndex];
        return (data[3] & 255) << 8 | data[4] & 255;
    }

    private int getFrameCount(int outfit) {
        byte[] data = this.outfits[outfit];
        int offset = (data[0] & 255) << 8 | data[1] & 255;
        return (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private int getFrameIndex(int outfit, int slot) {
        byte[] data = this.outfits[outfit];
        int offset = (data[0] & 255) << 8 | data[1] & 255;
        int index = offset + 4 + (slot << 1);
        return (data[index] & 255) << 8 | data[index + 1] & 255;
    }

    private Image getFrameImage(int outfit, int slot) {
        int index = this.getFrameIndex(outfit, slot);
        return this.images[index];
    }

    // Replaces the PLTE chunk of the buffered PNG with the given palette and recomputes its CRC.
    private Image readPngImage(boolean hasPrev, byte[] palette) {
        try {
            if (!hasPrev) {
                this.pngLength = this.imageStream.readUnsignedShort();
                GameCanvas2.readFully(this.imageStream, this.dataBuffer, 0, this.pngLength);
                this.groupBuffered = true;
            }

            int offset = 8;
            // Walks the PNG chunk list starting after the 8-byte signature. Each chunk is a 4-byte
            // length, a 4-byte type, the data and a 4-byte CRC. The loop stops when the type at
            // offset+4 matches the end constant, so a buffer without that chunk would run past its
            // end.
            while (this.readInt32(offset + 4) != 1229278788) {
                int chunkLength = this.readInt32(offset);
                offset += 4;
                int chunkType = this.readInt32(offset);
                offset += 4;
                if (chunkType == 1347179589) {
                    if (!hasPrev) {
                        // The original chunk data plus its CRC is kept in groupData so that later
                        // frames sharing this buffer can restore it. The length is chunkLength, the
                        // chunk's data length.
                        this.groupData = new byte[chunkLength + 4];
                        System.arraycopy(this.dataBuffer, offset, this.groupData, 0, chunkLength + 4);
                    }

                    // The palette must hold at least chunkLength bytes, or arraycopy throws and the
                    // frame is lost.
                    System.arraycopy(palette, 0, this.dataBuffer, offset, chunkLength);
                    offset += chunkLength;
                    // The CRC covers the 4 type bytes plus the data, so it starts 4 bytes before
                    // the data. For a 48-byte palette that is 52 bytes.
                    int crc = (int) this.crc32(this.dataBuffer, offset - chunkLength - 4, chunkLength + 4);
                    // Stores the CRC big-endian in the 4 bytes right after the data, lowest byte
                    // last.
                    for (int i = 3; i >= 0; --i) {
                        this.dataBuffer[offset + i] = (byte) crc;
                        crc >>>= 8;
                    }

                    offset += 4;
                } else {
                    offset += chunkLength + 4;
                }
            }

            return Image.createImage(this.dataBuffer, 0, this.pngLength);
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    final void drawFrame(Graphics g, int outfit, byte[] view, int baseX, int baseY, int tick) {
        int x = baseX + view[4];
        int y = baseY + view[5];
        int cellWidth = view[6] & 255;
        int cellHeight = view[7] & 255;
        byte anchor = view[2];
        int frames = view[8] & 255;
        if (frames == 0) {
            return;
        }

        byte speedByte = view[3];
        // If the high bit of the speed byte is set, the low 7 bits are multiplied by 10. For
        // example, 0x85 gives 50 and 0x05 gives 5. A speed of 0 always shows frame 0.
        int speed = (speedByte & 128) != 0 ? (speedByte & 127) * 10 : speedByte & 127;
        int frame = speed > 0 ? tick / speed % frames : 0;
        int transform = 0;
        int partLength = (view[0] & 255) << 8 | view[1] & 255;
        // For non-tiled entries, each frame record is 4 bytes: image index, transform, dx and dy.
        // The transform keeps its low nibble and bits above 7.
        if (partLength != 7) {
            transform = view[9 + (frame << 2) + 1] & -241;
            x += view[9 + (frame << 2) + 2];
            y += view[9 + (frame << 2) + 3];
            frame = view[9 + (frame << 2)];
        }

        if (cellWidth == 0) {
            Image frameImage = this.getFrameImage(outfit, frame);
            if (transform != 0) {
                g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, x, y, anchor);
            } else {
                g.drawImage(frameImage, x, y, anchor);
            }
        } else {
            // Anchor bits 8 and 1 shift by the full or half width; bits 32 and 2 do the same for
            // the height.
            if ((Graphics.RIGHT & anchor) > 0) {
                x -= cellWidth;
            } else if ((Graphics.HCENTER & anchor) > 0) {
                x -= cellWidth / 2;
            }

            if ((Graphics.BOTTOM & anchor) > 0) {
                y -= cellHeight;
            } else if ((Graphics.VCENTER & anchor) > 0) {
                y -= cellHeight / 2;
            }

            // Odd transforms swap the axes, so width and height trade places.
            if (transform % 2 == 1) {
                int swap = cellWidth;
                cellWidth = cellHeight;
                cellHeight = swap;
            }

            Image tileImage;
            if ((tileImage = this.getFrameImage(outfit, 0)) != null) {
                GameEngine.drawTile(g, x, y, cellWidth, cellHeight, tileImage, frame, transform);
            }
        }
    }

    private int readInt32(int offset) {
        int value = 0;

        for (int i = 0; i < 4; ++i) {
            value = value << 8 | this.dataBuffer[offset++] & 255;
        }

        return value;
    }

    static Font getDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    private int fontCharWidth(int fontIndex, char ch) {
        return this.fonts[fontIndex].charWidth(ch);
    }

    final int stringWidth(int fontIndex, Object text) {
        return text instanceof String ? this.fontTextWidth(1, text, 0, ((String) text).length()) : this.fontTextWidth(1, text, 0, ((char[]) text).length);
    }

    private int fontTextWidth(int fontIndex, Object text, int offset, int len) {
        if (text instanceof String) {
            return this.fonts[fontIndex].substringWidth((String) text, 0, len);
        }
        return this.fonts[fontIndex].charsWidth((char[]) text, 0, len);
    }

    final int getBaseline(int fontIndex) {
        return this.fonts[fontIndex].getBaselinePosition();
    }

    final int getFontHeight(int fontIndex) {
        return this.fonts[fontIndex].getHeight();
    }

    final int drawText(int fontIndex, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        if (fontIndex == 1) {
            graphics.setColor(3438688);
        } else {
            graphics.setColor(0xffddaa);
        }
        Font font = this.fonts[fontIndex];
        graphics.setFont(font);

        // The vertical-center bit is turned into a top anchor, and y is moved up by half the font
        // height.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
            y -= this.getFontHeight(fontIndex) / 2;
        }
        int width;
        if (text instanceof String) {
            String str = (String) text;
            if (fontIndex == 0) {
                // This one label gets a single offset shadow and a different top color instead of
                // the outline.
                if (str.equals("更多游戏")) {
                    graphics.setColor(0xff8822);
                    graphics.drawSubstring(str, offset, length, x + 1, y + 1, anchor);
                    graphics.setColor(0xff0000);
                } else {
                    // Level 0 text is drawn once at each shadow offset in the current color, then
                    // once more on top in the highlight color.
                    for (int i = 0; i < this.outlineOffsets.length; i++) {
                        graphics.drawSubstring(str, offset, length, x + this.outlineOffsets[i][0], y + this.outlineOffsets[i][1], anchor);
                    }
                    graphics.setColor(0xff8822);
                }
            }
            graphics.drawSubstring(str, offset, length, x, y, anchor);
            width = font.substringWidth(str, offset, length);
        } else {
            char[] charArray = (char[]) text;
            if (fontIndex == 0) {
                for (int i = 0; i < this.outlineOffsets.length; i++) {
                    graphics.drawChars(charArray, offset, length, x + this.outlineOffsets[i][0], y + this.outlineOffsets[i][1], anchor);
                }
                graphics.setColor(0xff8822);
            }
            graphics.drawChars(charArray, offset, length, x, y, anchor);
            width = font.charsWidth(charArray, offset, length);
        }
        return width;
    }
    
    /**
     * Only one direction is reported, in the priority order of the checks, so diagonals collapse
     * to the first direction that matches.
     */
    final int getDpadMask() {
        int dir = 0;
        if (isInputBitSet(Canvas.UP)) dir = 1; // up
        else if (isInputBitSet(Canvas.DOWN)) dir = 4;
        else if (isInputBitSet(Canvas.LEFT)) dir = 8; // left
        else if (isInputBitSet(Canvas.RIGHT)) dir = 2;
        return dir;
    }
    
    final int readDpadMask() {
        int mask = 0;
        if (isInputBitSet(Canvas.UP)) mask = 1;
        else if (isInputBitSet(Canvas.DOWN)) mask = 4;
        else if (isInputBitSet(Canvas.LEFT)) mask = 8;
        else if (isInputBitSet(Canvas.RIGHT)) mask = 2;
        return mask;
    }
    
    // negative key codes are tracked in a separate mask
    final boolean isKeyHeld(int key) {
        if (key >= 0) {
            if ((heldKeys & 1L << key) > 0L)
                return true;
            return false;
        }
        if ((heldNegativeKeys & 1L << -key) > 0L)
            return true;
        return false;
    }
    
    final boolean isInputBitSet(int bit) {
        if ((heldActions & 1L << bit) > 0L)
            return true;
        return false;
    }
    
    final void clearInputState() {
        heldActions = 0;
    }
    
    final void clearHeldKeys() {
        heldKeys = 0;
        heldNegativeKeys = 0;
    }
    
    /**
     * Returns the press time negated when the same key was pressed last and either it has since
     * been released or under 800 ms have passed. For example, a press at 5000 checked at 5300
     * gives -5000. The sign marks a repeat of the last key.
     */
    final int getHoldDelay(int key, int reserved) {
        int currentTime = gameClock.getElapsed();
        int lastPress = lastPressTime;
        int lastRelease = lastReleaseTime;
        if (key == lastPress && (lastPress < lastRelease || currentTime - lastPress < 800))
            return -lastPress;
        return lastPress;
    }
    
    /**
     * Applies releases deferred by onKeyReleased. Each state mask loses the latched bits, and the
     * latch is then emptied, so a deferred release takes effect only once.
     */
    final void releaseKeyLatches() {
        heldActions &= ~ releasedActions;
        releasedActions = 0;
        heldKeys &= ~ releasedKeys;
        releasedKeys = 0;
        heldNegativeKeys &= ~ releasedNegativeKeys;
        releasedNegativeKeys = 0;
    }
    
    final void onKeyPressed(final int keyCode) {
        final int key = mapKey(keyCode);
        final int action = this.mapKeyToGameAction(key);
        // On the end screen and in the active state, the two soft keys are consumed here and never
        // reach the held-key masks.
        if (this.promoDialogShown) {
            if (key == 1024) {
                this.openLinkOnQuit = true;
                this.quitRequested = true;
                return;
            }
            if (key == 1025) {
                this.promoDialogShown = false;
                this.dialogImage = null;
                this.markDirty(true);
                return;
            }
            return;
        } else if (this.quitDialogShown) {
            if (key == 1024) {
                this.openLinkOnQuit = true;
                this.quitRequested = true;
                return;
            }
            if (key == 1025) {
                this.openLinkOnQuit = false;
                this.quitRequested = true;
                return;
            }
            return;
        } else if (this.screenId == 32 && this.getSelectedRow() == 2 && (action == Canvas.FIRE || key == 1024)) {
            this.promoDialogShown = true;
            try {
                this.dialogImage = Image.createImage("/last.png");
            }
            catch (Exception ex) { }
            return;
        } else
            synchronized (this.lock) {
            this.pressFrame = this.frameNumber;
            
            if (key == 0)
                return;
            
            this.lastPressTime = this.gameClock.getElapsed();
            
            // Setting the held bit also cancels any pending latched release of the same key, so a
            // quick re-press is not dropped by the next releaseKeyLatches.
            if (key >= 0 && key <= 63) {
                this.heldKeys |= 1L << key;
                this.releasedKeys &= ~ (1L << key);
            } else if (key < 0 && key >= -63) {
                this.heldNegativeKeys |= 1L << -key;
                this.releasedNegativeKeys &= ~ (1L << -key);
            }
            
            boolean handled = false;
            final int pressedKey = key;
            final GameCanvas2 game = instance;
            if (game.isPaused()) {
                if (pressedKey == 1024 || pressedKey == game.selectKey || pressedKey == Canvas.KEY_NUM5) {
                    final int lastTrack = MidiPlayer.lastTrack;
                    MidiPlayer.currentTrack = -1;
                    // Music resumes on unpause only outside the listed slots, and only when
                    // difficulty is non-zero. The last track is read before currentTrack is reset
                    // to -1.
                    if (game.screenId != 31 && game.screenId != 55 && game.screenId != 54 && game.screenId != 16 && game.screenId != 10 && game.screenId != 1 && game.screenId != 3 && game.screenId != 11 && game.screenId != 41 && game.screenId != 7 && game.screenId != 67 && game.screenId != 45 && game.screenId != 46 && game.screenId != 29 && game.screenId != 40 && game.screenId != 23 && game.screenId != 24 && game.screenId != 26 && game.screenId != 34 && game.screenId != 35 && game.screenId != 36 && game.screenId != 27 && game.screenId != 28 && game.screenId != 25 && game.soundLevel != 0) {
                        MidiPlayer.playTrack(lastTrack);
                    }
                    GameEngine.instance.splashStartTime = game.getElapsedTime();
                    game.resumeGame();
                    game.markDirty(true);
                }
                handled = true;
            } else if (pressedKey == 1024) {
                if (!game.fireKeyIfBound(0)) {
                    game.fireKeyIfBound(5);
                }
                handled = true;
            } else if (pressedKey == 1025) {
                if (!game.fireKeyIfBound(1)) {
                    game.fireKeyIfBound(3);
                }
                handled = true;
            } else if (pressedKey == 0) {
                game.fireKeyIfBound(3);
                handled = true;
            }
            if (!handled) {
                
                if (action != 0) {
                    this.heldActions |= 1L << action;
                    this.releasedActions &= ~ (1L << action);
                }
                
                // A stored key that fires ends handling, so it takes precedence over the cursor
                // overlay and normal key dispatch.
                if (this.fireStoredKey()) {
                    return;
                }
                
                boolean cursorMoved = false;
                if (this.listCount != 0) {
                    final int oldValue = this.getSelectedRow();
                    int newValue = oldValue;
                    final GameCanvas2 self = this;
                    switch (self.screenId) {
                        case 32:
                        case 27:
                        case 13:
                        case 10:
                        case 8: {
                            newValue = self.advanceCursor(self.getSelectedRow(), self.listCount, true);
                            break;
                        }
                    }
                    if (newValue != oldValue) {
                        self.setSelectedRow(newValue);
                        cursorMoved = true;
                    }
                }
                
                if (cursorMoved) return;
                
                // Action 8 first tries binding 5 and action -8 tries binding 4. Otherwise the
                // negated action is pressed. Key 39 is the fallback when none of these handle it.
                if (action != 0 && ((action == Canvas.FIRE && fireIfPresent(5)) || (action == -8 && fireIfPresent(4)) || pressKey(-action))) return;
                
                pressKey(39);
            } else {
                return;
            }
        }
    }
    
    final void onKeyReleased(final int keyCode) {
        final int key = mapKey(keyCode);
        
        synchronized (this.lock) {
            if (key == 0) return;
            
            this.lastReleaseTime = this.gameClock.getElapsed();
            
            // A release in the same frame as its press is deferred to a latch so the press stays
            // visible for at least one frame. releaseKeyLatches later clears the latched bits.
            if (this.frameNumber > this.pressFrame) {
                if (key >= 0 && key <= 63) {
                    this.heldKeys &= ~ (1L << key);
                } else if (key < 0 && key >= -63) {
                    this.heldNegativeKeys &= ~ (1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                this.releasedKeys |= 1L << key;
            } else if (key < 0 && key >= -63) {
                this.releasedNegativeKeys |= 1L << -key;
            }
            
            int action;
            if ((action = this.mapKeyToGameAction(key)) != 0) {
                if (this.frameNumber > this.pressFrame) {
                    this.heldActions &= ~ (1L << action);
                } else {
                    this.releasedActions |= 1L << action;
                }
            }
        }
    }
            
            
    /**
     * Moves the value by one direction step, wrapping within 0..count-1. With count 5, value 4
     * plus 1 becomes 0, and value 0 minus 1 becomes 4. The wrap flag is fixed at 1, so the
     * clamping branches never run.
     */
    private int advanceCursor(int value, final int count, final boolean wrap) {
        final int directionDelta = directionDelta(this.getDpadMask());
        int wrapFlag = 1;
        int last = count;
        int result = value;
        if(directionDelta != 0) {
            result += directionDelta;
            --last;
            if (result < 0) {
                result = wrapFlag != 0 ? last : 0;
            }
            if (result > last) {
                result = wrapFlag != 0 ? 0 : last;
            }
            // Clearing the game action bits makes one key press move the cursor only one step.
            this.heldActions = 0;
        }
        return result;
    }
    
    /**
     * Key 0 maps to action 8. The soft key codes 1024 and 1025 map to 0, so they never set a game
     * action bit.
     */
    private int mapKeyToGameAction(int key) {
        if (key == 0)
            return Canvas.FIRE;
        if (key == 1024)
            return 0;
        if (key == 1025)
            return 0;
        return screen.getGameAction(key);
    }
    
    /**
     * Reads record 1 into buffer. The byte layout must match saveGameData exactly, field for
     * field. A missing or empty store, or any exception, goes to applyStoreDefaults.
     */
    final void loadGameData(String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                instance.applyStoreDefaults(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                instance.applyStoreDefaults(name);
                return;
            }
            
            store.getRecord(1, this.dataBuffer, 0);
            
            final GameCanvas2 game = instance;
            
            final byte[] data = this.dataBuffer;
            
            // The gamedata layout is 7 single bytes, then 6 pairs of a flag byte and a 4-byte int,
            // 37 bytes in all.
            if (name.equals("gamedata")) {
                int pos = 0;
                game.weaponMode = data[pos++];
                game.highestLevel = data[pos++];
                instance.soundLevel = data[pos++];
                game.hasSavedGame = data[pos++] != 0;
                game.driveAssist = data[pos++] != 0;
                game.routeActive = data[pos++] != 0;
                game.allGamesCleared = data[pos++] != 0;
                for (int i = 0; i < 6; ++i) {
                    game.gamesPassed[i] = data[pos++] != 0;
                    // Ints are stored little-endian, lowest byte first. Masking each shifted byte
                    // stops sign extension from spreading into higher bytes.
                    game.bestScores[i] = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                }
            } else if (name.equals("emmagf")) {
                int pos = 0;
                game.mission = data[pos++];
                game.levelMoney = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                game.comboCount = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                // The save holds the ticks elapsed since levelStartTick, not levelStartTick itself. The value
                // is rebased on the current tick. For example, a saved 100 with tick 50 gives
                // levelStartTick -50.
                game.levelStartTick = game.cityTick - ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                for (int i = 0; i < 7; ++i) {
                    game.moneyByLevel[i] = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                }
                // saved player state follows only when the flag byte is set
                if (data[pos++] != 0) {
                    final int kind = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int subtype = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int facing = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int positionHigh = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int positionLow = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    game.playerVehicle.initialize(kind, kind, 0, 0, subtype, facing, 0, 0);
                    // The 64-bit state was saved as its high and low 32-bit halves, and packLong
                    // joins them back in that order.
                    game.playerVehicle.updatePosition(packLong(positionHigh, positionLow));
                    game.playerVehicle.location = ((Hero) game.playerVehicle).position;
                    game.playerVehicle.commitMove();
                    // Tiles are refreshed in a 7x7 window around the player, clamped to columns
                    // 0..109 and rows 0..79.
                    final int minX = maxInt(0, game.playerVehicle.tileX - 3);
                    final int maxX = minInt(109, game.playerVehicle.tileX + 3);
                    final int minY = maxInt(0, game.playerVehicle.tileY - 3);
                    final int maxY = minInt(79, game.playerVehicle.tileY + 3);
                    for (int x = minX; x <= maxX; ++x) {
                        for (int y = minY; y <= maxY; ++y) {
                            byte tile;
                            if ((tile = game.baseTileAt(x, y)) >= 1 && tile <= 11) {
                                game.applyTile(tile, x, y, 0L, false, false);
                            }
                            else if (tile >= 71 && tile <= 78) {
                                // OR with 0xFFFFFF80 sets the top bit of the tile byte. The tile
                                // at the step target is marked the same way.
                                game.setTile(x, y, (byte) (tile | 0xFFFFFF80));
                                final int nextX = stepX(tile, x);
                                final int nextY = stepY(tile, y);
                                game.setTile(nextX, nextY, (byte) (game.baseTileAt(nextX, nextY) | 0xFFFFFF80));
                            }
                        }
                    }
                    // Resetting cameraLead before updateCamera makes the camera update start from
                    // tick 0.
                    game.cameraLead = 0L;
                    game.updateCamera();
                    game.invalidateAll();
                }
                game.orderCount = data[pos++];
                game.deliveredCount = data[pos++];
                for (int i = 0; i < 5; ++i) {
                    game.orderLocations[i] = data[pos++];
                    game.orderTypes[i] = data[pos++];
                    game.orderAges[i] = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                }
                // Cell counters are rebuilt from the loaded cell arrays, and shopIndex is
                // restarted from 0.
                game.syncUnits();
                game.shopIndex = 0;
            }
            store.closeRecordStore();
        } catch (final Exception ex) {
            instance.applyStoreDefaults(name);
        }
    }
    
    /**
     * Writes the same layout loadGameData reads, into buffer, which must hold at least 94 bytes.
     * Any exception is swallowed, so a failed save leaves no trace.
     */
    final void saveGameData(String name) {
        try {
            int length = 0;
            final GameCanvas2 game = instance;
            final byte[] data = this.dataBuffer;
            if (name.equals("gamedata")) {
                int pos = 0;
                data[pos++] = game.weaponMode;
                data[pos++] = game.highestLevel;
                data[pos++] = (byte)instance.soundLevel;
                data[pos++] = (byte)(game.hasSavedGame ? 1 : 0);
                data[pos++] = (byte)(game.driveAssist ? 1 : 0);
                data[pos++] = (byte)(game.routeActive ? 1 : 0);
                data[pos++] = (byte)(game.allGamesCleared ? 1 : 0);
                for (int i = 0; i < 6; ++i) {
                    data[pos++] = (byte)(game.gamesPassed[i] ? 1 : 0);
                    pos = writeIntLE(data, pos, game.bestScores[i]);
                }
                length = pos;
            }
            else if (name.equals("emmagf")) {
                int pos = 0;
                data[pos++] = (byte)game.mission;
                // Nested writeIntLE calls write levelMoney, then comboCount, then the elapsed ticks,
                // in that order.
                pos = writeIntLE(data, writeIntLE(data, writeIntLE(data, pos, game.levelMoney), game.comboCount), game.cityTick - game.levelStartTick);
                for (int i = 0; i < 7; ++i) {
                    pos = writeIntLE(data, pos, game.moneyByLevel[i]);
                }
                // The player block is written only when the player is in use, matching the flag
                // the loader checks.
                data[pos++] = (byte)(game.playerVehicle.inWorld ? 1 : 0);
                if (game.playerVehicle.inWorld) {
                    pos = writeIntLE(data, pos, game.playerVehicle.kind);
                    pos = writeIntLE(data, pos, game.playerVehicle.subtype);
                    pos = writeIntLE(data, pos, game.playerVehicle.baseFacing);
                    pos = writeIntLE(data, pos, (int)(((Hero)game.playerVehicle).position >> 32));
                    pos = writeIntLE(data, pos, (int)((Hero)game.playerVehicle).position);
                }
                data[pos++] = game.orderCount;
                data[pos++] = game.deliveredCount;
                for (int i = 0; i < 5; ++i) {
                    data[pos++] = game.orderLocations[i];
                    data[pos++] = game.orderTypes[i];
                    pos = writeIntLE(data, pos, game.orderAges[i]);
                }
                length = pos;
            }
            // The first save adds the record, which becomes record 1. Later saves overwrite record
            // 1, the only record the loader reads.
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(this.dataBuffer, 0, length);
            }
            else {
                store.setRecord(1, this.dataBuffer, 0, length);
            }
            store.closeRecordStore();
        }
        catch (final Exception ex) { }
    }

    /**
     * Slots 1, 48 and 56 keep their selection in TextBuilder. Other slots use the per-slot current
     * value.
     */
    public final int getValue() {
        switch (screenId) {
            case 1:
                return TextBuilder.helpChoiceRow;
            case 48:
                return TextBuilder.miniGameRow;
            case 56:
                return TextBuilder.helpTopicRow;
            default:
                return getSelectedRow();
        }
    }

    private void setValue(int value) {
        int previous = getValue();
        switch (screenId) {
            case 1:
                TextBuilder.helpChoiceRow = value;
                break;
            case 48:
                TextBuilder.miniGameRow = value;
                break;
            case 56:
                TextBuilder.helpTopicRow = value;
                break;
            default:
                setSelectedRow(value);
                break;
        }

        // Triggers run only when the stored value actually changes.
        if (value != previous)
            applyTriggers();
    }

    public final int getRowCount() {
        switch (screenId) {
            case 1:
                return 2;
            case 48:
                return 6;
            case 56:
                // The level menu shows 3 fixed rows plus at most 6 level rows. When not all are
                // unlocked, it shows highestLevel + 3.
                return 3 + minInt(instance.allGamesCleared ? 6 : instance.highestLevel + 3, 6);
            default:
                return listCount;
        }
    }

    public final int getFlags(int index) {
        switch (screenId) {
            case 1:
            case 56:
                return 0;
            case 48:
                if (instance.gamesPassed[index])
                    return 1073741825;
                return 0;
            default:
                GameCanvas2 canvas = instance;
                if (canvas.screenId == 32)
                    if (index < 2)
                        return 0x40000000 | index;
                    else if (index == 2)
                        return 1073741829;
                    else
                        return 0x40000000 | index - 1;
                // Indices beyond listCount count as trigger -128, so no flag is set and listTriggers is not
                // read past the entry count.
                int trigger = (canvas.listCount < index) ? -128 : canvas.listTriggers[index];
                if (trigger == 25)
                    return 268435456 | canvas.soundLevel;
                if (trigger == 26)
                    return 268435456 | (canvas.soundEffectsOn ? 1 : 0);
                return 0;
        }
    }

    public final String getLabel(int index) {
        switch (screenId) {
            case 1:
                return GameEngine.labelFor(index);
            case 48:
                return textAt(index + 45);
            case 56:
                return textAt(index + 42);
            default:
                return UiStrings.texts[listTriggers[index] + 3];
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

    public final void stopFrameThread() {
        clearThread(3);
    }

    /**
     * The low byte of the tile must be 1. Bits 8-15 then index scrollingTexts.
     */
    final ScrollingText currentScrollingText() {
        int tile;
        if (((tile = tableCell(0, screenId, 2)) & 0xff) != 1)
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
     * Binary search over a fixed ascending table of 46 entries from 0 to 65536. The key is ratio
     * shifted left by 4. The search stops early once an entry lies within 572 of the key. If lo
     * meets hi first, it returns the last probe, which may not be the closest entry.
     */
    private int atanDegrees(int ratio) {
        if (tanTable == null)
            tanTable = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340,
                    17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846,
                    36327, 37837,
                    39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536 };
        int key = ratio << 4;
        int lo = 0;
        int hi = tanTable.length - 1;
        int cur = (lo + hi) / 2;

        // binary search until an entry lies close enough to the key
        int val;
        // 572 is about half the first gap in the table (1144), so an entry counts as a match when
        // it is within roughly half a step.
        while (absInt((val = tanTable[cur]) - key) >= 572) {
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

    final int tableCell(int table, int row, int col) {
        // Table data is stored row-major with counts[table] columns per row.
        return tables[table][tableColumns[table] * row + col];
    }

    final int tableRows(int table) {
        return tables[table].length / tableColumns[table];
    }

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
            if (absInt(guess - next) < 2)
                return next;
            guess = next;
        }
        return guess;
    }

    final void drawText(Graphics g, int x, int y, String text, int start, short[] lengths, int lineIdx, int count,
            int headingFont, int bodyFont, int anchor) {
        int pos = start;
        int font = -1;
        for (int i = 0; i < count; i++) {
            short runLen = lengths[lineIdx + i];
            scanAlignMarker(text, pos + runLen - 2);
            font = lineFont(font, text, pos, headingFont, bodyFont);
            int depth;
            // clip to the innermost pushed rectangle, or to the whole screen
            int areaWidth = midShort((depth = GameEngine.instance.count) < 6 ? packShorts(0, 0, 240, 320)
                    : packShorts(clipStack[depth - 6], clipStack[depth - 5], clipStack[depth - 2], clipStack[depth - 1]));
            GameEngine.instance.drawText(g, font, text, pos, runLen, 0, y, anchor, hasSoftHyphen(text, pos, runLen),
                    areaWidth);
            y += getFontHeight(font);
            pos += runLen;
        }
    }

    /**
     * The first call (font < 0) scans backwards from start. A '{h}' tag before any '|' selects
     * headingFont, otherwise bodyFont is used. Later calls keep the current width unless the previous character is
     * '|' (124), which starts a new section.
     */
    static int lineFont(int font, String text, int start, int headingFont, int bodyFont) {
        if (font < 0) {
            int end = text.length() - start;
            if (end > 2) {
                char last = text.charAt(start + 1);
                char secondLast = text.charAt(start + 2);

                for (int i = start; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (c == '{') {
                        if (last == 'h' && secondLast == '}')
                            return headingFont;
                    } else if (c == '|')
                        return bodyFont;
                    secondLast = last;
                    last = c;
                }
            }
            return bodyFont;
        } else {
            if (start > 0 && text.charAt(start - 1) != 124)
                return font;

            int end = text.length() - start;
            if (end > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h' && text.charAt(start + 2) == '}')
                return headingFont;
            else
                return bodyFont;
        }
    }

    static int findTag(String text, char tag, int start, int end) {
        for (int p = text.indexOf('{', start); p >= start && p < end - 2; p = text.indexOf('{', p + 3)) {
            if (text.charAt(p + 1) == tag && text.charAt(p + 2) == '}')
                return p;
        }
        return -1;
    }

    final int layoutLines(int lineWidth, int maxHeight, String text, int headingFont, int bodyFont) {
        int total = 0;
        int pos = 0;
        int line = 0;
        int font = -1;

        // Fills at most 20 line lengths, stopping once the height reaches maxHeight or the text runs out.
        // Unused entries are set to -1.
        while (line < 20 && pos < text.length() && total < maxHeight) {
            font = lineFont(font, text, pos, headingFont, bodyFont);
            int h = getFontHeight(font);
            lineLengths[line] = (short) measureLine(font, lineWidth, text, pos);
            total += h;
            pos += lineLengths[line];
            line++;
        }
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return total;
    }

    /**
     * Looks only at texts recorded by measureLine, which holds up to 20 entries filled in order,
     * so the first null ends the search.
     */
    final boolean hasSoftHyphen(String text, int pos, int len) {
        if (softHyphenTexts == null)
            return false;

        for (int i = 0; i < 20; i++) {
            if (softHyphenTexts[i] == null)
                return false;
            else if (softHyphenTexts[i].equals(text)) {
                int underscore = text.indexOf('_', pos);
                if (underscore >= 0 && underscore < pos + len)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    final int measureLine(int font, int width, String text, int off) {
        int textLen = text.length();
        if (textLen < 1 || off >= textLen)
            return 0;

        int lineEnded = 0;
        int j = off;
        char c = ' ';

        // An active '{i}' marker indents the line by one 24-pixel tab stop.
        scanAlignMarker(text, off - 2);
        int totalWidth = 'i' == alignMarker ? 24 : 0;
        int lastBreak = -1;
        while (lineEnded == 0 && totalWidth < width && j < textLen) {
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
                    totalWidth += fontCharWidth(font, c);
                }
            } else
                totalWidth += fontCharWidth(font, c);

            if (c != ' ' && c != '\t') {
                if (c == '-' && totalWidth < width) {
                    lastBreak = j;
                    j++;
                    continue;
                }
                // An underscore is a break point that takes no width. The text is recorded once in
                // softHyphenTexts so hasSoftHyphen can find it later.
                if (c == '_' && totalWidth < width) {
                    lastBreak = j;
                    if (softHyphenTexts == null)
                        softHyphenTexts = new String[20];
                    for (int k = 0; k < 20; k++) {
                        if (softHyphenTexts[k] == null) {
                            softHyphenTexts[k] = text;
                            break;
                        }
                        if (softHyphenTexts[k].equals(text)) {
                            break;
                        }
                    }
                    j++;
                    totalWidth -= fontCharWidth(font, c);
                    continue;
                }
                if (c == '|') {
                    lineEnded = 1;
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
                char next = text.charAt(j + 1);
                if (next >= '0' && next <= '9') {
                    if (j > 0) {
                        char prev = text.charAt(j - 1);
                        if (prev < '0' || prev > '9')
                            lastBreak = j;
                    }
                } else if (next != ':' && next != '?' && next != '!') {
                    lastBreak = j;
                }
            } else {
                lastBreak = j;
            }
            j++;
        }
        // When the width runs out, trailing blanks are consumed into this line. Otherwise the line
        // is cut just after the last break point.
        if (lineEnded == 0 && j < textLen) {
            c = text.charAt(j);
            if (c == ' ' || c == '\t') {
                while (j < textLen && ((c = text.charAt(j)) == ' ' || c == '\t')) {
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
    private void scanAlignMarker(String text, int end) {
        for (int i = end; i >= 0; i--) {
            if (text.charAt(i) == 124) {
                alignMarker = 0;
                return;
            }
            char c;
            if ((c = text.charAt(i)) == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char m;
                if ((m = text.charAt(i - 1)) == 'l' || m == 'c' || m == 'i') {
                    alignMarker = m;
                    return;
                }
            }
        }

        alignMarker = 0;
    }

    private static ScrollingText newWrappingText() {
        ScrollingText scroller;
        (scroller = new ScrollingText(0)).wordWrap = true;
        return scroller;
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
                        int top = j * width + i;
                        int bottom = (height - j - 1) * width + i;
                        byte tmp = data[top];
                        data[top] = data[bottom];
                        data[bottom] = tmp;
                    }
                }
            }
            if ((orientation & 0x4) != 0) {
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width / 2; j++) {
                        int left = i * width + j;
                        int right = i * width + width - j - 1;
                        byte tmp = data[left];
                        data[left] = data[right];
                        data[right] = tmp;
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
        int crc = -1;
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
            crc = crcTable[(crc ^ value) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Thread body shared by all workers; the slot index in workers (0-3) that holds the calling
     * thread picks the job, and a thread found in no slot returns at once.
     */
    public final void run() {
        int slot = -1;
        synchronized (workers) {
            Thread me = Thread.currentThread();
            for (int i = 0; i < 4; i++) {
                if (workers[i] == me) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                return;
            }
        }

        try {
            switch(slot) {
                // Loading screen: initialise resources, then show the menu
                case 2:
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {}
                    GameInit.initFonts();
                    GameInit.loadOutfits();
                    GameInit.registerTile(new ScrollingText(0), 0, 2533785906053275L, 1, 0, 12);
                    GameInit.registerTile(newWrappingText(), 1, 18859931552251933L, 1, 1, -128);
                    GameInit.registerTile(new ScrollingText(2), 2, 18859931552251933L, 1, 1, 12);
                    GameInit.registerTile(newWrappingText(), 3, 23926481130684445L, 1, 1, -128);

                    // Keep the loading screen up for at least 3 seconds
                    int wait = 3000 - getElapsedTime();
                    // Waits shorter than 100 ms are skipped; a negative value here would make
                    // Thread.sleep throw.
                    if (wait >= 100) {
                        try {
                            Thread.sleep(wait);
                        } catch (Exception e) {}
                    }
                    // Key presses run under lock so they do not interleave with input
                    // handling on other threads.
                    synchronized (lock) {
                        pressKey(48);
                    }
                    break;
                // Frame loop
                case 3:
                    // The loop runs until workers[3] no longer holds this thread, so
                    // clearThread(3) or a new startThread(3) ends it without interrupting it.
                    while (!isThreadRetired(3)) {
                        try {
                            // While paused the try block falls through to the break below, so the
                            // frame loop exits instead of spinning.
                            if (!quitRequested) {
                                long start = System.currentTimeMillis();
                                frameNumber++;
                                // Measured right after start, so dt covers only the counter
                                // increment, not drawFrame.
                                int dt = (int)(System.currentTimeMillis() - start);
                                screen.drawFrame();
                                // Sleep for what remains of the frame budget, passed through
                                // maxInt with 10 as its first argument; with the default 100
                                // ms budget and dt of 0 the remaining time is 100.
                                int delay = maxInt(10, frameBudgetMs - dt);
                                try {
                                    Thread.sleep(delay);
                                    continue;
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                            continue;
                        }
                        break;
                    }
                    if (quitRequested) {
                        quitGame();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}

        // A thread frees only the slot that still holds it, so a replacement started in the same
        // slot is not cleared.
        synchronized (workers) {
            if (!isThreadRetired(slot)) {
                clearThread(slot);
            }
        }
    }

    /**
     * True when slot i holds some other thread or none, which is how a worker learns it has been
     * replaced or stopped.
     */
    private boolean isThreadRetired(int i) {
        boolean retired;
        synchronized (workers) {
            retired = workers[i] != Thread.currentThread();
        }
        return retired;
    }

    private void clearThread(int i) {
        synchronized (workers) {
            workers[i] = null;
        }
    }

    /**
     * Publishes the thread in its slot before starting it, so run() finds its own index when it
     * looks itself up.
     */
    private void startThread(int i) {
        Thread t = new Thread(instance);
        t.setPriority(Thread.MIN_PRIORITY);
        synchronized (workers) {
            workers[i] = t;
        }
        t.start();
    }

    final void initTriggers() {
        GameInit.initFlags();
    }

    // Clears the trigger mask of every screen (GameInit.initFlags then writes entries 1 to 72).
    final void resetFlags() {
        for (int i = 0; i < this.screenTriggers.length; i++) {
            this.screenTriggers[i] = 0L;
        }
    }

    // Switching a screen's triggers off clears its whole mask; on keeps the mask as written.
    final void setFlag(int screen, boolean on) {
        if (!on) {
            this.screenTriggers[screen] = 0L;
        }
    }

    final void handleShow() {
        // Outside the end screen a resume only records progress and redraws; otherwise music is
        // replayed and the whole screen is marked for redraw.
        if (!this.promoDialogShown && !this.quitDialogShown) {
            GameEngine.instance.splashStartTime = getElapsedTime();
            synchronized (this.lock) {
                if (screen != null) {
                    screen.drawFrame();
                }
            }
            return;
        }
        if (this.soundLevel != 0) {
            MidiPlayer.loadTrack(MidiPlayer.lastTrack);
            MidiPlayer.playTrack(MidiPlayer.lastTrack);
        }
        markDirty(true);
    }

    final void suspendGame() {
        MidiPlayer.stopTrack();
        if (!this.promoDialogShown && !this.quitDialogShown) {
            synchronized (lock) {
                pauseGame();
            }
        }
    }

    /**
     * state 1 is running, 2 is paused.
     */
    final boolean isPaused() {
        return runState == 2;
    }

    /**
     * Held keys and input bits are cleared so a key held across the pause does not fire on return;
     * the frame thread is restarted only when leaving the paused state.
     */
    final void resumeGame() {
        heldActions = 0L;
        clearHeldKeys();
        if (runState == 2) {
            runState = 1;
            gameClock.resume();
            instance.startThread(3);
            markDirty(true);
            screen.drawFrame();
        }
    }

    /**
     * Clearing slot 3 makes the frame thread see itself retired and leave its loop.
     */
    final void pauseGame() {
        if (runState == 1) {
            runState = 2;
            heldActions = 0L;
            clearHeldKeys();
            markDirty(true);
            gameClock.pause();
            instance.clearThread(3);
        }
    }

    final int getClockTime() {
        return gameClock.getElapsed();
    }

    // Time spent on the current screen, scaled against its time limit
    final int getElapsedTime() {
        return minInt(gameClock.getElapsed() - screenStartTime, screenDeadline - screenStartTime);
    }

    final int getScreenId() {
        return screenId;
    }

    /**
     * -128 marks an unbound slot; the left soft key falls back from slot 0 to slot 5, and null
     * means no label.
     */
    final String getLeftSoftLabel() {
        int key = keyBindings[0];
        if (key == -128) {
            key = keyBindings[5];
        }
        if (key == -128) {
            return null;
        }
        // Key values are offset by 3 into the shared text table.
        return UiStrings.texts[key + 3];
    }

    /**
     * The right soft key falls back from slot 1 to slot 3.
     */
    final String getRightSoftLabel() {
        int key = keyBindings[1];
        if (key == -128) {
            key = keyBindings[3];
        }
        if (key == -128) {
            return null;
        }
        return UiStrings.texts[key + 3];
    }

    private boolean fireKeyIfBound(int slot) {
        int trigger = keyBindings[slot];
        if (trigger == -128) {
            return false;
        }
        pressKey(trigger);
        return true;
    }

    private int getSelectedRow() {
        return screenCursors[screenId];
    }

    private void setSelectedRow(int value) {
        screenCursors[screenId] = value;
        markDirty(false);
    }

    /**
     * fullRedrawPending is sticky: a later call with false never clears a pending full request.
     */
    final void markDirty(boolean full) {
        repaintPending = true;
        fullRedrawPending = fullRedrawPending || full;
    }

    final boolean needsRepaint() {
        // Screens with a nonzero animation byte, and the paused state, always repaint.
        int animated = (tableCell(0, screenId, 1) & 0xff) != 0 ? 1 : 0;
        if (!repaintPending && animated == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    final void tickClock() {
        gameClock.updateElapsed();
    }

    /**
     * When not shown as a dialog, the old screen is recorded in previousScreens as the one to go back to;
     * switchingScreen is held for the whole switch.
     */
    final void switchScreen(int newScreenId, boolean showInDialog) {
        int oldScreenId = this.screenId;
        if (!showInDialog) {
            this.previousScreens[newScreenId] = oldScreenId;
        }
        this.switchingScreen = true;
        int commands = tableCell(0, this.screenId, 0);
        // Leave actions of the current screen
        if (!this.readyActionDone) {
            dispatch(commands >>> 24);
            this.readyActionDone = true;
        }
        dispatch(commands >> 8 & 0xff);
        if (this.activeText != null) {
            ScrollingText.clearText();
        }
        this.activeText = null;
        this.listRowCount = 0;
        this.listCursor = 0;
        resetSlots();
        this.lastPressTime = 0;
        this.lastReleaseTime = 0;
        // Slot 37 is entered as slot 31, and slot 34 as slot 36 with the end image loaded; a
        // failed image load leaves dialogImage as it was.
        if (newScreenId == 37) {
            newScreenId = 31;
        }
        if (newScreenId == 34) {
            newScreenId = 36;
            this.quitDialogShown = true;
            try {
                this.dialogImage = Image.createImage("/last.png");
            } catch (Exception e) {}
        }
        // Per-screen flags are reset only after the leave actions, so those actions still see the
        // old screen state.
        this.screenId = newScreenId;
        this.readyActionDone = false;
        this.screenPainted = false;
        this.threadStarted = false;
        // Enter action of the new screen
        dispatch(tableCell(0, this.screenId, 0) >> 16 & 0xff);
        int kind;
        // Kind 1 screens show scrolling text, kind 2 screens show a row list.
        if ((kind = tableCell(0, this.screenId, 2) & 0xff) == 1) {
            ScrollingText text = currentScrollingText();
            int textId = tableCell(0, this.screenId, 2) >> 16 & 0xff;
            String body;
            // Text id 0 means the text is built per screen from game state; other ids index the
            // fixed texts from 59 on.
            if (textId == 0) {
                // Text built from the game state
                switch (instance.screenId) {
                    case 3:
                        {
                            int id;
                            if (TextBuilder.helpChoiceRow == 0) {
                                id = 53;
                            } else {
                                id = 51;
                            }
                            body = textAt(id);
                            break;
                        }
                    case 4:
                        body = TextBuilder.buildWorkerChoiceText();
                        break;
                    case 5:
                        body = TextBuilder.getTitleText();
                        break;
                    case 7:
                        if (instance.fromDelivery) {
                            body = textAt(101 + instance.miniGameType);
                            break;
                        }
                        TextBuilder.setBuffer(textAt(99));
                        TextBuilder.replacePlaceholder(instance.textBuffer, 0, TextBuilder.formatMoney(instance.bestScores[instance.miniGameType]));
                        body = instance.textBuffer.toString();
                        break;
                    case 18:
                        TextBuilder.setBuffer(textAt(92 + instance.mission));
                        TextBuilder.replacePlaceholder(instance.textBuffer, 1, textAt(109));
                        TextBuilder.replacePlaceholder(instance.textBuffer, 0, TextBuilder.formatMoney(instance.getMoneyGoal(instance.mission)));
                        body = instance.textBuffer.toString();
                        break;
                    case 19:
                        body = TextBuilder.getTitleText();
                        break;
                    case 21:
                        body = TextBuilder.getTitleText();
                        break;
                    case 23:
                        {
                            TextBuilder.setBuffer(textAt(110));
                            int amount = instance.getMoneyGoal(instance.mission);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 0, TextBuilder.formatMoney(amount));
                            TextBuilder.replacePlaceholder(instance.textBuffer, 1, TextBuilder.formatMoney(instance.levelMoney));
                            TextBuilder.replacePlaceholder(instance.textBuffer, 2, TextBuilder.formatMoney(instance.levelMoney - amount));
                            int rate = sumPrefix(instance.moneyByLevel, instance.mission - 1, instance.levelMoney);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 4, TextBuilder.formatMoney(rate));
                            TextBuilder.replacePlaceholder(instance.textBuffer, 5, "");
                            body = instance.textBuffer.toString();
                            break;
                        }
                    case 24:
                        {
                            int rate = sumPrefix(instance.moneyByLevel, 6, 0);
                            int total = 0;
                            for (int i = 0; i < 7; i++) {
                                total += instance.getMoneyGoal(i);
                            }
                            int index = 0;
                            TextBuilder.setBuffer(textAt(114));
                            // index counts the placeholders already filled; the loop below blanks
                            // the rest up to 4, so the optional bonus line is left empty when
                            // routeActive is set.
                            index++;
                            TextBuilder.replacePlaceholder(instance.textBuffer, 0, TextBuilder.formatMoney(total));
                            index++;
                            TextBuilder.replacePlaceholder(instance.textBuffer, 1, TextBuilder.formatMoney(rate));
                            if (!instance.routeActive) {
                                index++;
                                TextBuilder.replacePlaceholder(instance.textBuffer, 2, new StringBuffer().append("||").append(textAt(116)).toString());
                            }
                            for (; index <= 4; index++) {
                                TextBuilder.replacePlaceholder(instance.textBuffer, index, "");
                            }
                            body = instance.textBuffer.toString();
                            break;
                        }
                    case 29:
                        {
                            TextBuilder.setBuffer(textAt(108));
                            // formatCash writes right-aligned into numberChars and returns the
                            // first used index; 11 is the end of the digits, so 11 - start is
                            // their count.
                            int start = instance.formatCash(instance.levelMoney - instance.roundScore, instance.numberChars, false);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 0, String.valueOf(instance.numberChars, start, 11 - start));
                            start = instance.formatCash(instance.roundScore, instance.numberChars, false);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 1, String.valueOf(instance.numberChars, start, 11 - start));
                            start = instance.formatCash(instance.levelMoney, instance.numberChars, false);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 2, String.valueOf(instance.numberChars, start, 11 - start));
                            start = instance.formatCash(instance.getMoneyGoal(instance.mission), instance.numberChars, false);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 3, String.valueOf(instance.numberChars, start, 11 - start));
                            start = instance.formatCash(instance.levelMoney - instance.tableCell(21, instance.mission, 7), instance.numberChars, false);
                            TextBuilder.replacePlaceholder(instance.textBuffer, 4, String.valueOf(instance.numberChars, start, 11 - start));
                            body = instance.textBuffer.toString();
                            break;
                        }
                    case 42:
                        body = TextBuilder.getBriefingPage();
                        break;
                    case 43:
                        body = TextBuilder.getBriefingPage();
                        break;
                    case 45:
                        body = textAt(54 + (instance.fromDelivery ? instance.miniGameType : TextBuilder.miniGameRow));
                        break;
                    case 50:
                        body = TextBuilder.getMiniGameResultText();
                        break;
                    case 58:
                        body = textAt(51 + TextBuilder.helpTopicRow);
                        break;
                    case 60:
                        {
                            TextBuilder.setBuffer(textAt(77));
                            String result = instance.textBuffer.toString();
                            int capacity = instance.textBuffer.capacity();
                            // Drop a buffer that has grown too large
                            if (capacity > 100) {
                                instance.textBuffer = new StringBuffer(100);
                            }
                            body = result;
                            break;
                        }
                    default:
                        body = null;
                        break;
                }
            } else {
                body = textAt(textId + 59);
            }
            text.setText(body);
            this.activeText = text;
        } else if (kind == 2) {
            this.listRowCount = getRowCount();
            this.listCursor = getValue();
            // Keeps the restored selection inside the current row count.
            if (this.listCursor >= this.listRowCount) {
                this.listCursor = this.listRowCount - 1;
                setValue(this.listCursor);
            }
        }
        bindTriggers();
        // The time limit window starts at entry; when flag 38 fails its check, screenDeadline is kept from
        // the previous screen.
        this.gameClock.updateElapsed();
        this.screenStartTime = this.gameClock.getElapsed();
        if (checkCondition(lookupEvent(38) & 0xff)) {
            int timeLimit;
            if ((timeLimit = tableCell(0, this.screenId, 1) >>> 16) > 0) {
                this.screenDeadline = this.screenStartTime + timeLimit;
            } else {
                this.screenDeadline = Integer.MAX_VALUE;
            }
        }
        this.switchingScreen = false;
        // Only a change to a different screen requests a full redraw.
        markDirty(oldScreenId != newScreenId);
    }

    private boolean fireIfPresent(int slot) {
        if (keyBindings[slot] != -128) {
            fireKeyIfBound(slot);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    final boolean fireStoredKey() {
        if (pendingEvent != -1) {
            return pressKey(pendingEvent);
        }
        return false;
    }

    /**
     * Any key press clears the stored key and advances the list cursor when the screen has rows.
     */
    private boolean pressKey(int event) {
        pendingEvent = -1;
        if (listRowCount > 0) {
            int oldRow = listCursor;
            listCursor = advanceCursor(listCursor, listRowCount, true);
            if (listCursor != oldRow) {
                markDirty(false);
                setValue(listCursor);
            }
        }
        // A key equal to the board's page key pages the text instead of acting as a command.
        if (activeText != null && activeText.getPageKey() == event) {
            activeText.step();
            updateStatus();
            return true;
        }
        int screenBefore = screenId;
        int flags;
        if (!checkCondition((flags = lookupEvent(event)) & 0xff)) {
            return false;
        }
        dispatch(flags >> 8 & 0xff);
        // The key's action runs only when its command did not already switch screens.
        if (screenBefore == screenId) {
            return runAction(flags >> 16);
        }
        return false;
    }

    private static void dispatch(int command) {
        switch (command) {
            default: {
                return;
            }
            case 81: {
                GameCanvas2 game = GameCanvas2.instance;
                game.heldActions = 0L;
                game.clearHeldKeys();
                if (game.roundTimeLeft < game.roundLength) {
                    // Each tick, one sixth of the remaining gap to roundLength goes through
                    // maxInt with 1 as its second argument.
                    game.roundTimeLeft += GameCanvas2.maxInt((game.roundLength - game.roundTimeLeft) / 6, 1);
                }
                int elapsed = game.getElapsedTime();
                // State 50 is queued only after more than 2900 ms. roundStartTick is then pinned to
                // the current tick.
                if (elapsed <= 2900) return;
                game.roundStartTick = game.roundTick;
                game.pendingEvent = 50;
                return;
            }
            case 82: {
                GameCanvas2 game = GameCanvas2.instance;
                if (game.roundTimeLeft < game.roundLength) {
                    game.roundTimeLeft += GameCanvas2.maxInt((game.roundLength - game.roundTimeLeft) / 4, 1);
                }
                int elapsed = game.getElapsedTime();
                if (elapsed <= 2900) return;
                game.roundStartTick = game.roundTick;
                game.pendingEvent = 52;
                return;
            }
            case 32: 
            case 45: {
                return;
            }
            case 2: {
                GameCanvas2 game = GameCanvas2.instance;
                int dpad = game.readDpadMask();
                int dirs = dpad | game.readDirections(false);
                int leftHeld = (dirs & 8) != 0 ? 1 : 0;
                int rightHeld = (dirs & 2) != 0 ? 1 : 0;
                if (leftHeld == 0 && rightHeld == 0) return;
                if (rightHeld != 0) {
                    game.vehicleChoice++;
                    // The cursor wraps within 1 to 3, or 0 to 3 when left-handed, so slot 0 is
                    // reachable only in that mode.
                    if (game.vehicleChoice > 3) {
                        game.vehicleChoice = game.playerVehicle.inWorld ? 0 : 1;
                    }
                }
                if (leftHeld != 0) {
                    game.vehicleChoice--;
                    if (game.vehicleChoice < (game.playerVehicle.inWorld ? 0 : 1)) {
                        game.vehicleChoice = 3;
                    }
                }
                ScrollingText scrollingText = game.currentScrollingText();
                if (scrollingText != null) {
                    scrollingText.setText(TextBuilder.buildWorkerChoiceText());
                }
                game.markDirty(true);
                game.heldActions = 0L;
                game.clearHeldKeys();
                return;
            }
            case 1: {
                GameCanvas2 game = GameCanvas2.instance;
                if (game.playerVehicle.inWorld) {
                    game.vehicleChoice = 0;
                    if (!game.briefingShown) {
                        game.startTrack(3);
                        return;
                    }
                    game.startTrack(2);
                    return;
                } else {
                    game.vehicleChoice = 1;
                    if (game.briefingShown) {
                        game.startTrack(2);
                        return;
                    }
                    game.startTrack(3);
                    return;
                }
            }
            case 3: {
                instance.shownMoney = instance.levelMoney;
                return;
            }
            case 4: {
                instance.roundScore = 0;
                instance.bonusesCaught = 0;
                return;
            }
            case 6: {
                instance.driveAssist = true;
                Player2.cruiseSpeed = 0;
                return;
            }
            case 5: {
                GameEngine.instance.lastState = -1;
                instance.driveAssist = !instance.driveAssist;
                Player2.cruiseSpeed = 0;
                return;
            }
            case 7: {
                GameCanvas2 game = GameCanvas2.instance;
                game.tabSlideStart = 0;
                game.unitsReady = false;
                game.levelClock.resume();
                game.playerVehicle.subtype = 2;
                game.heldActions = 0L;
                game.clearHeldKeys();
                return;
            }
            case 8: {
                GameCanvas2 game = GameCanvas2.instance;
                game.levelClock.pause();
                game.unitsReady = true;
                game.shopIndex = game.levelClock.getElapsed();
                game.playerVehicle.subtype = 0;
                return;
            }
            case 9: {
                GameCanvas2 game = GameCanvas2.instance;
                game.levelClock.updateElapsed();
                game.update(false, false, true);
                if (game.messageStart > 0) return;
                // While the player still moves, progress waits until more than 5000 ms have passed.
                if (game.playerVehicle.data != 0L) {
                    if (game.getElapsedTime() <= 5000) return;
                }
                if (game.tabSlideStart == 0) {
                    game.tabSlideStart = game.levelClock.getElapsed();
                    ScrollingText scrollingText = game.currentScrollingText();
                    if (scrollingText != null) {
                        scrollingText.setText("");
                    }
                }
                int slide = game.slideOffset(game.levelClock.getElapsed() - game.tabSlideStart);
                // State 45 is queued only on the tick the scaled time equals exactly 93.
                if (slide != 93) return;
                game.pendingEvent = 45;
                return;
            }
            case 10: {
                GameCanvas2 game = GameCanvas2.instance;
                int loadMask = 0xa | 32 << game.mission;
                game.loadRequest = 2;
                // ORing with 0xffbfffff sets every bit except 0x400000, so the level bits computed
                // above only matter where they touch that one bit.
                if (!game.pumpLoad(loadMask | 0xffbfffff)) return;
                game.loadRequest = 0;
                if (game.loadMode == 0) {
                    game.briefingShown = true;
                    game.pendingEvent = 44;
                    return;
                }
                if (game.loadMode == 1) {
                    game.briefingShown = true;
                    game.pendingEvent = 44;
                    return;
                }
                if (game.weaponMode == 2) {
                    game.briefingShown = true;
                    game.pendingEvent = 44;
                    return;
                }
                if (game.weaponMode == 3) {
                    game.briefingShown = true;
                    game.pendingEvent = 44;
                    return;
                }
                if (game.weaponMode == 4) {
                    game.briefingShown = true;
                    game.pendingEvent = 44;
                    return;
                }
                game.briefingShown = false;
                game.pendingEvent = 43;
                return;
            }
            case 11: {
                GameCanvas2 game = GameCanvas2.instance;
                int loadMask = 0xa | 32 << game.mission;
                if (!game.pumpLoad(loadMask | 0xffbfffff)) return;
                game.pendingEvent = 45;
                return;
            }
            case 12: {
                instance.levelClock.updateElapsed();
                instance.update(true, true, true);
                return;
            }
            case 13: {
                instance.loadMode = 1;
                return;
            }
            case 14: {
                instance.loadMode = 2;
                return;
            }
            case 15: {
                instance.loadMode = 0;
                return;
            }
            case 16: {
                GameCanvas2 game = GameCanvas2.instance;
                game.missionDone = game.isFinished();
                if (!game.missionDone) return;
                // The money at the end of a level is stored under that level before it advances.
                // highestLevel keeps the highest level reached.
                game.moneyByLevel[game.mission] = game.levelMoney;
                ++game.mission;
                if (game.mission <= game.highestLevel) return;
                game.highestLevel = (byte)game.mission;
                return;
            }
            case 17: {
                instance.routeActive = false;
                instance.hasSavedGame = true;
                return;
            }
            case 18: {
                instance.startTrack(7);
                return;
            }
            case 19: {
                instance.weaponMode = instance.missionDone ? (byte)2 : 3;
                return;
            }
            case 20: {
                instance.weaponMode = 1;
                return;
            }
            case 21: {
                int kind;
                int otherKind;
                GameCanvas2 game = GameCanvas2.instance;
                game.briefingShown = false;
                // Cursor 0 stands for the player's own slot. Any higher cursor selects cursor - 1
                // as the other kind.
                if (game.vehicleChoice == 0) {
                    otherKind = 0;
                    kind = game.playerVehicle.kind;
                } else {
                    otherKind = 1;
                    kind = game.vehicleChoice - 1;
                }
                if (!game.playerVehicle.inWorld || otherKind != 0) {
                    GameInit.placePlayer(kind);
                    game.clearActors();
                    game.clearItems();
                    game.invalidateAll();
                }
                game.shownMoney = game.levelMoney;
                return;
            }
            case 22: {
                instance.missionFailed = true;
                return;
            }
            case 23: {
                instance.missionFailed = false;
                return;
            }
            case 24: {
                instance.setSelectedRow(0);
                return;
            }
            case 25: {
                instance.startTrack(1);
                return;
            }
            case 26: {
                instance.resetState();
                return;
            }
            case 27: {
                GameCanvas2.instance.resetState();
                return;
            }
            case 28: {
                instance.resetState();
                GameInit.initPainterTables();
                return;
            }
            case 29: {
                if (!instance.pumpLoad(2)) return;
                instance.pendingEvent = 45;
                return;
            }
            case 30: {
                GameCanvas2 game = GameCanvas2.instance;
                game.loadRequest = 1;
                if (!game.pumpLoad(1)) return;
                game.loadRequest = 0;
                game.levelLoadPending = true;
                game.pendingEvent = 45;
                return;
            }
            case 31: {
                GameCanvas2 game = GameCanvas2.instance;
                // The visible mask is passed with bit 0x400000 cleared, plus bits 2 and 4.
                if (!game.pumpLoad(6 | game.neededGroups & ~0x400000)) return;
                if (game.levelLoadPending) {
                    game.loadLevel();
                    game.levelLoadPending = false;
                }
                game.pendingEvent = 45;
                return;
            }
            case 33: {
                instance.levelClock.resume();
                instance.startTrack(3);
                return;
            }
            case 34: {
                instance.levelClock.pause();
                return;
            }
            case 35: {
                instance.levelClock.reset();
                return;
            }
            case 36: {
                GameCanvas2 game = GameCanvas2.instance;
                game.removeAllEntities();
                game.clearActors();
                game.clearBlocks();
                game.clearItems();
                game.removeSparkles();
                return;
            }
            case 37: {
                GameCanvas2 game = GameCanvas2.instance;
                if (game.isFirstPhase()) {
                    game.saveGameData("gamedata");
                } else if (game.isLongPhase()) {
                    game.pendingEvent = 45;
                }
                game.advancePhase();
                return;
            }
            case 38: {
                GameCanvas2.instance.updatePhase();
                return;
            }
            case 39: {
                instance.fromDelivery = true;
                return;
            }
            case 40: {
                MidiPlayer.stopTrack();
                return;
            }
            case 41: {
                instance.startTrack(0);
                return;
            }
            case 42: {
                GameCanvas2 game = GameCanvas2.instance;
                if (game.soundLevel == 0) {
                    game.soundLevel = 1;
                    // Turning difficulty back on while slot 8 is current also clears the MIDI
                    // track and returns to state 0.
                    if (game.screenId == 8) {
                        MidiPlayer.currentTrack = -1;
                        game.startTrack(0);
                    }
                } else {
                    game.soundLevel = 0;
                    MidiPlayer.stopTrack();
                }
                game.markDirty(false);
                return;
            }
            case 43: {
                instance.soundEffectsOn = true;
                GameCanvas2.instance.toggleMusic(true);
                return;
            }
            case 44: {
                instance.soundEffectsOn = false;
                GameCanvas2.instance.toggleMusic(false);
                return;
            }
            case 46: {
                GameCanvas2 game = GameCanvas2.instance;
                game.briefingLevel = 7;
                game.briefingPage = 0;
                game.initState();
                game.startTrack(2);
                return;
            }
            case 47: {
                GameCanvas2 game = GameCanvas2.instance;
                game.briefingLevel = game.mission;
                game.briefingPage = 0;
                if (game.mission == 0) {
                    game.shownMoney = 0;
                } else {
                    // Level 0 starts from 0; any later level starts from the money stored for the
                    // level before it.
                    game.shownMoney = game.moneyByLevel[game.mission - 1];
                }
                game.initState();
                game.startTrack(2);
                return;
            }
            case 48: {
                instance.levelClock.updateElapsed();
                instance.update(false, true, false);
                return;
            }
            case 49: {
                GameCanvas2 game = GameCanvas2.instance;
                game.fogEnabled = false;
                game.levelClock.reset();
                game.syncUnits();
                // Levels below 7 restore the saved money. Level 7 is the value state 46 uses.
                if (game.briefingLevel < 7) {
                    game.shownMoney = game.levelMoney;
                }
                return;
            }
            case 50: {
                ++instance.briefingPage;
                instance.updateState();
                return;
            }
            case 51: {
                GameCanvas2 game = GameCanvas2.instance;
                game.hudDirty = false;
                if (!game.fromDelivery) {
                    game.roundScore = 0;
                    game.bonusesCaught = 0;
                    game.runTotal = Integer.MIN_VALUE;
                }
                game.roundPassed = false;
                return;
            }
            case 52: {
                instance.dialogConfirmed = false;
                instance.enterModeState();
                return;
            }
            case 53: {
                instance.dialogConfirmed = false;
                return;
            }
            case 54: {
                instance.miniGameType = TextBuilder.miniGameRow;
                return;
            }
            case 55: {
                GameCanvas2 game = GameCanvas2.instance;
                game.resultFlags = 0;
                // Integer.MIN_VALUE marks a round that recorded no value; state 51 sets it. A tie
                // with the stored best still counts as a new best.
                if (game.runTotal != Integer.MIN_VALUE && game.runTotal >= game.bestScores[game.miniGameType]) {
                    game.bestScores[game.miniGameType] = game.runTotal;
                    game.resultFlags |= 2;
                }
                if (!game.roundPassed) return;
                // A level already cleared reports bit 8 and does not award again.
                if (game.gamesPassed[game.miniGameType]) {
                    game.resultFlags |= 8;
                    return;
                }
                game.gamesPassed[game.miniGameType] = true;
                // set when every one of the six flags is now on and the extra life was not yet given
                int allCleared = 0;
                if (!game.allGamesCleared) {
                    allCleared = 1;
                    for (int i = 0; i < 6; ++i) {
                        if (game.gamesPassed[i]) continue;
                        allCleared = 0;
                        break;
                    }
                }
                if (allCleared != 0) {
                    // Once all six flags are on, the extra life is given only once. resultFlags
                    // bit 4 reports the award and bit 1 reports a plain first clear.
                    for (int i = 0; i < 6; ++i) {
                        game.gamesPassed[i] = true;
                    }
                    game.allGamesCleared = true;
                    game.resultFlags |= 4;
                    return;
                }
                game.resultFlags |= 1;
                return;
            }
            case 56: {
                instance.districtGroup = 6;
                instance.fromDelivery = false;
                return;
            }
            case 63: {
                GameCanvas2 game = GameCanvas2.instance;
                game.resetGameData(false);
                game.resetCounters();
                game.updatePhase();
                return;
            }
            case 64: {
                instance.roundClock.updateElapsed();
                return;
            }
            case 65: {
                GameCanvas2 game = GameCanvas2.instance;
                // Without a trigger, the run ends once ten rounds are passed.
                if (!game.fromDelivery && game.roundLevel >= 10) {
                    game.roundPassed = true;
                    game.pendingEvent = 49;
                    return;
                }
                game.roundClock.updateElapsed();
                // Otherwise state 53 is queued after 4500 ms.
                if (game.getElapsedTime() <= 4500) return;
                game.roundStartTick = game.roundTick;
                game.pendingEvent = 53;
                return;
            }
            case 66: {
                GameCanvas2.instance.setupMiniGame();
                return;
            }
            case 67: {
                MidiPlayer.stopTrack();
                if (instance.fromDelivery) {
                    instance.playerVehicle.reset();
                    Player2.cruiseSpeed = 0;
                }
                return;
            }
            case 68: {
                instance.startBusy();
                instance.dialogConfirmed = true;
                MidiPlayer.stopTrack();
                return;
            }
            case 69: {
                instance.hudDirty = false;
                return;
            }
            case 70: {
                GameCanvas2 game = GameCanvas2.instance;
                game.hudDirty = true;
                game.heldActions = 0L;
                game.clearHeldKeys();
                return;
            }
            case 71: {
                GameCanvas2 game = GameCanvas2.instance;
                game.roundPassed = false;
                game.roundScore = 0;
                game.runTotal = 0;
                game.roundTick = 0;
                game.roundStartTick = 0;
                game.bonusesCaught = 0;
                game.roundTimeLeft = 0;
                if (!game.fromDelivery) {
                    game.roundLevel = 0;
                    game.roundLength = game.computeHeight();
                }
                if (GameCanvas2.instance.fromDelivery) {
                    game.savedPlayerPos = game.playerVehicle.position;
                    game.clearBlocks();
                    game.clearActors();
                    game.clearItems();
                    game.removeSparkles();
                }
                GameInit.cleanupObjects();
                game.removeAllEntities();
                game.invalidateAll();
                game.bottomInset = 0;
                // This is overwritten before return in case 72, so only its effect in between
                // matters.
                game.shownMoney = Integer.MAX_VALUE;
                if (game.graphics != null) {
                    // The clip resets to the full 264 by 360 area before the screen is rebuilt.
                    game.graphics.setClip(0, 0, 264, 360);
                }
                // The mini-game is played at a fixed origin in the world, with the camera on it.
                GameInit.setupOrigin();
                GameInit.prepareRound();
                switch (game.miniGameType) {
                    case 0: {
                        GameInit.setupBoxesGame();
                        break;
                    }
                    case 1: {
                        GameInit.setupStainsGame();
                        break;
                    }
                    case 2: {
                        GameInit.setupMachinesGame();
                        break;
                    }
                    case 3: {
                        GameInit.setupRatsGame();
                        break;
                    }
                    case 4: {
                        GameInit.setupShelvesGame();
                        break;
                    }
                    case 5: {
                        GameInit.setupDropsGame();
                    }
                }
                game.roundStage = 1;
                game.setupMiniGame();
                return;
            }
            case 72: {
                GameCanvas2 game = GameCanvas2.instance;
                GameInit.cleanupObjects();
                game.removeAllEntities();
                game.invalidateAll();
                if (GameCanvas2.instance.fromDelivery) {
                    game.syncUnits();
                    game.bottomInset = game.messageOffset();
                    game.playerVehicle.setPosition(game.savedPlayerPos);
                    game.cameraLead = 0L;
                    game.updateCamera();
                    // The kind-69 sparkles removed for the mini-game come back in the city.
                    GameInit.placeSparkles();
                }
                game.shownMoney = Integer.MAX_VALUE;
                if (game.graphics != null) {
                    game.graphics.setClip(0, 0, 264, 360);
                }
                game.shownMoney = game.levelMoney;
                if (GameCanvas2.instance.fromDelivery) {
                    // On a failed round, the damage result replaces roundScore.
                    int payout = game.settleOrder(game.orderIndex, game.roundPassed, false);
                    if (!game.roundPassed) {
                        game.roundScore = payout;
                    }
                }
                if (game.miniGameType == 4) {
                    game.trackLeft = null;
                    game.trackRight = null;
                }
                switch (game.miniGameType) {
                    case 0: {
                        GameCanvas2.instance.platform = null;
                        break;
                    }
                    case 2: {
                        GameCanvas2.instance.selector = null;
                        break;
                    }
                    case 5: {
                        GameCanvas2.instance.arrowActor = null;
                    }
                }
                game.roundStage = 0;
                // All ten lane-item slots are freed so none carry into the next round.
                for (int i = 0; i < 10; ++i) {
                    game.effectTypes[i] = 0;
                }
                return;
            }
            case 73: {
                instance.startTrack(8);
                return;
            }
            case 74: {
                instance.enterModeState();
                return;
            }
            case 75: {
                GameCanvas2 game = GameCanvas2.instance;
                game.resetState();
                game.roundVariant = game.randomBelow(3);
                return;
            }
            case 76: {
                GameCanvas2 game = GameCanvas2.instance;
                // As in the level load, the final OR sets every bit except 0x400000. The type and
                // bonus shifts only matter where they land on that bit.
                int loadMask = 0x1002 | 8192 << game.miniGameType | 524288 << game.roundVariant;
                if (!game.pumpLoad(loadMask | 0xffbfffff)) return;
                game.pendingEvent = 45;
                return;
            }
            case 77: {
                instance.roundClock.resume();
                instance.roundStage = 2;
                return;
            }
            case 78: {
                GameCanvas2.instance.startBusy();
                return;
            }
            case 79: {
                instance.roundClock.reset();
                instance.roundStage = 4;
                return;
            }
            case 80: {
                GameCanvas2 game = GameCanvas2.instance;
                ++game.roundTick;
                game.roundClock.updateElapsed();
                // roundTimeLeft counts down to the round end. For example, with roundStartTick 100,
                // roundLength 300 and roundTick 150, roundTimeLeft is 250, and it goes negative after
                // tick 400.
                game.roundTimeLeft = game.roundStartTick + game.roundLength - game.roundTick;
                if (game.roundTimeLeft < 0) {
                    game.runTotal += game.roundScore;
                    // With a trigger set, the round always counts as passed. Without one, it
                    // passes only when roundScore reaches passScore.
                    game.roundPassed = game.fromDelivery || game.roundScore >= game.passScore;
                    if (!GameCanvas2.instance.fromDelivery && game.roundPassed) {
                        // A pass without a trigger moves to the next index and recomputes the
                        // round length from it before state 51.
                        ++game.roundLevel;
                        if (!game.fromDelivery) {
                            game.roundLength = game.computeHeight();
                        }
                        game.pendingEvent = 51;
                    } else {
                        game.pendingEvent = 49;
                    }
                    return;
                }
                game.tickEntities();
                switch (game.miniGameType) {
                    case 0: {
                        GameCanvas2 canvas;
                        if (instance.tableCell(20, instance.roundLevel, 1) > instance.laneActorCount && (canvas = instance).lastLaneSpawnTick + 10 <= canvas.roundTick && canvas.readBits(7) < 20) {
                            int lane;
                            // avoid picking the same lane more than twice in a row
                            while ((lane = ElapsedTimer.nextRandom() & 3) == canvas.lastLane && canvas.laneRepeats >= 1) {
                            }
                            if (lane == canvas.lastLane) {
                                ++canvas.laneRepeats;
                            } else {
                                canvas.lastLane = lane;
                                canvas.laneRepeats = 0;
                            }
                            int speed = pixelsToWorld(canvas.randomBelow(2)) + 6007;
                            long velocity = GameCanvas2.packLong(0, speed);
                            int startY = -pixelsToWorld(22);
                            int movingDown;
                            // Each lane decides its direction once, on first use, and keeps it. A
                            // value of 1 sends actors up from below the screen and -1 sends them
                            // down from above.
                            if (canvas.laneDirections[lane] == 0) {
                                if (canvas.readBits(1) == 0) {
                                    canvas.laneDirections[lane] = 1;
                                    movingDown = 0;
                                } else {
                                    canvas.laneDirections[lane] = -1;
                                    movingDown = 1;
                                }
                            } else {
                                movingDown = canvas.laneDirections[lane] == 1 ? 0 : 1;
                            }
                            if (movingDown == 0) {
                                velocity = GameCanvas2.packLong(0, -speed);
                                startY = pixelsToWorld(320) + pixelsToWorld(22);
                            }
                            // Lane x is lane * 43 + 55. Lane 2, for example, gives 141 px, offset
                            // by playOriginX.
                            long position = GameCanvas2.packLong(pixelsToWorld(lane * 43 + 34 + 21) + canvas.playOriginX, startY + canvas.playOriginY);
                            ++canvas.laneActorCount;
                            Actor.spawnAt(instance, position, velocity, lane);
                            canvas.lastLaneSpawnTick = canvas.roundTick;
                        }
                        // applyBonus is called only while fewer than 5 bonuses are counted.
                        if (5 > instance.pickupCount) {
                            instance.applyBonus();
                        }
                        if (instance.bonusesLeft != 0 && instance.bonusTick + 120 < instance.roundTick && instance.readBits(7) < 7) {
                            long target;
                            instance.bonusTick = instance.roundTick;
                            // The target is redrawn until it differs from the current one, so the
                            // same target is never launched twice in a row.
                            while ((target = Actor.spawnTarget(instance.readBits(3))) == Actor.currentTarget()) {
                            }
                            Actor.spawnAtCell(instance, target);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameCanvas2 canvas = GameCanvas2.instance;
                        int driftX = GameCanvas2.clampInt((int)(2730L >> 32), 0, GameCanvas2.pixelsToWorld(240));
                        int driftY = GameCanvas2.clampInt((int)2730L, 0, GameCanvas2.pixelsToWorld(320));
                        canvas.routeStart = GameCanvas2.subFixed(canvas.routeStart, GameCanvas2.packLong(driftX, driftY));
                        // routeStart is clamped after the drift so it stays within the playfield,
                        // pixelsToWorld(240) by pixelsToWorld(320).
                        canvas.routeStart = GameCanvas2.packLong(GameCanvas2.clampInt((int)(canvas.routeStart >> 32), 0, GameCanvas2.pixelsToWorld(240)), GameCanvas2.clampInt((int)canvas.routeStart, 0, GameCanvas2.pixelsToWorld(320)));
                        int dirs = canvas.readDirections(false) | canvas.readDpadMask();
                        if (dirs != 0) {
                            // 93823560581120 equals 21845 << 32, so the two calls apply the same
                            // 21845 step to the high half for X and the low half for Y of the
                            // packed position.
                            canvas.routeStart = GameCanvas2.addFixed(canvas.routeStart, GameCanvas2.dirX(dirs) * 93823560581120L);
                            canvas.routeStart = GameCanvas2.addFixed(canvas.routeStart, GameCanvas2.dirY(dirs) * 21845L);
                        }
                        // routeEnd follows routeStart by a scaled-down share of the gap between them
                        // each tick. It is then clamped to the same bounds as routeStart.
                        int gapX = (int)(canvas.routeEnd >> 32) - (int)(canvas.routeStart >> 32);
                        int gapY = (int)canvas.routeEnd - (int)canvas.routeStart;
                        long nextEnd = GameCanvas2.divScalar(GameCanvas2.packLong(gapX, gapY), 15);
                        nextEnd = GameCanvas2.subFixed(canvas.routeEnd, nextEnd);
                        int endX = GameCanvas2.clampInt((int)(nextEnd >> 32), 0, GameCanvas2.pixelsToWorld(240));
                        canvas.routeEnd = GameCanvas2.packLong(endX, GameCanvas2.clampInt((int)nextEnd, 0, GameCanvas2.pixelsToWorld(320)));
                        int index = canvas.cellStates.length;
                        while (--index >= 0) {
                            int packed = canvas.cellStates[index];
                            if (packed == 0) continue;
                            // The signed shift keeps the state as written, because states here are
                            // small positive numbers; the target cell is masked to 8 bits and the
                            // counter to 16 bits.
                            int state = packed >> 24;
                            int target = packed >> 16 & 0xFF;
                            int counter = packed & 0xFFFF;
                            if (state == 1) {
                                // A state 1 cell switches to state 2 when its counter reaches 58.
                                // At 292 it is released and scored instead, and the continue skips
                                // the write-back so the released slot is not overwritten.
                                if (++counter == 58) {
                                    state = 2;
                                } else if (counter == 292) {
                                    canvas.releaseSlot(index);
                                    // Grid cell to screen: column is slot & 3 at 42 px spacing and
                                    // row is slot >> 2 at 83 px spacing. For slot 5, x = 40 + 42 +
                                    // 2 + 14 = 98 and y = 52 + 83 = 135.
                                    int x = 40 + 42 * (index & 3) + 2;
                                    int y = 52 + 83 * (index >> 2);
                                    x += 14;
                                    canvas.addScore(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(x) + canvas.playOriginX, GameCanvas2.pixelsToWorld(y) + canvas.playOriginY), -canvas.tableCell(14, 1, 3));
                                    continue;
                                }
                            }
                            // A state 2 cell returns to state 1 when its counter reaches 88, so
                            // cells cycle between the two states as the counter rises.
                            if (state == 2 && ++counter == 88) {
                                state = 1;
                            }
                            // Past 128 ticks a cell spreads. If it has no stored target, it draws
                            // one, and it fills that target only if the target is empty and a
                            // 7-bit draw equals 8.
                            if (counter > 128) {
                                int spreadTo = canvas.cellStates[index] >> 16 & 0xFF;
                                if (spreadTo == 0) {
                                    // pick a random neighbouring cell still inside the grid
                                    int col;
                                    int row;
                                    do {
                                        col = index & 3;
                                        row = index >> 2;
                                        int dir = canvas.readBits(2);
                                        if (dir == 0) {
                                            --row;
                                        } else if (dir == 1) {
                                            --col;
                                        } else {
                                            ++col;
                                        }
                                    } while (col < 0 || col > 3 || row < 0);
                                    spreadTo = row << 2 | col;
                                }
                                if (canvas.cellStates[spreadTo] == 0 && canvas.readBits(7) == 8) {
                                    // 16777233 is 1 << 24 | 17, so a new cell starts in state 1
                                    // with its counter already at 17, not at zero.
                                    canvas.cellStates[spreadTo] = 16777233;
                                    ++canvas.occupiedCells;
                                }
                                target = spreadTo;
                            }
                            // Case 1 packs each cellStates cell as state in bits 24 and up, a target
                            // cell in bits 16 to 23 and a tick counter in the low 16 bits; every
                            // change above must be written back through this line or it is lost.
                            canvas.cellStates[index] = state << 24 | target << 16 | counter;
                        }
                        int oldCost = canvas.routeCost;
                        canvas.hitAt(GameCanvas2.worldToPixels((int)(canvas.routeEnd >> 32)) + 8, GameCanvas2.worldToPixels((int)canvas.routeEnd) - 1, 135);
                        canvas.hitAt(GameCanvas2.worldToPixels((int)(canvas.routeEnd >> 32)) + 8, GameCanvas2.worldToPixels((int)canvas.routeEnd) + 11, 45);
                        canvas.hitAt(GameCanvas2.worldToPixels((int)(canvas.routeEnd >> 32)), GameCanvas2.worldToPixels((int)canvas.routeEnd) - 1, 225);
                        canvas.hitAt(GameCanvas2.worldToPixels((int)(canvas.routeEnd >> 32)), GameCanvas2.worldToPixels((int)canvas.routeEnd) + 11, 315);
                        // This fires only on the tick routeCost first drops below -40, and only when
                        // the last slot is empty. It then snaps routeCost to -50.
                        if (oldCost >= -40 && canvas.routeCost < -40 && canvas.cellStates[canvas.targetSlot] == 0) {
                            canvas.routeCost = -50;
                            canvas.addScore(GameCanvas2.packLong((int)(canvas.routeEnd >> 32) + canvas.playOriginX, (int)canvas.routeEnd + canvas.playOriginY), -canvas.tableCell(14, 1, 2));
                        }
                        if (canvas.slotPhase == 1 && canvas.targetSlot != -1 && (canvas.cellStates[canvas.targetSlot] & 0xFFFF) > 58 && canvas.slotPhase == 1) {
                            canvas.slotPhase = 2;
                            canvas.slotPhaseTick = canvas.roundTick;
                            int x = 40 + 42 * (canvas.targetSlot & 3) + 2;
                            int y = 52 + 83 * (canvas.targetSlot >> 2);
                            canvas.addScore(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(x + 14) + canvas.playOriginX, GameCanvas2.pixelsToWorld(y) + canvas.playOriginY), -canvas.tableCell(14, 1, 2));
                        }
                        if (canvas.cellsSpawned < canvas.tableCell(16, canvas.roundLevel, 1)) {
                            int slot = canvas.readBits(7);
                            if (canvas.occupiedCells == 0) {
                                // Until anything has spawned, the draw is folded into 0 to 9, so
                                // the first target always lands on a valid slot.
                                slot %= 10;
                            }
                            // The slot must be below 10, differ from targetSlot and be empty. A
                            // failed draw simply waits for a later tick.
                            if (slot < 10 && canvas.targetSlot != slot && canvas.cellStates[slot] == 0) {
                                // 33554490 is 2 << 24 | 58, so a new target starts in state 2 with
                                // its counter at 58, the same count at which a state 1 cell turns
                                // into state 2.
                                canvas.cellStates[slot] = 33554490;
                                ++canvas.cellsSpawned;
                                ++canvas.occupiedCells;
                            }
                        } else if (canvas.roundTick - canvas.slotPhaseTick >= 12 && canvas.occupiedCells == 0 && (canvas.slotPhase == 3 || canvas.slotPhase == 2)) {
                            GameInit.resetStainsWave();
                        }
                        if (canvas.routeCost < 0) {
                            ++canvas.routeCost;
                        } else if (canvas.routeCost < -50) {
                            canvas.routeCost = -50;
                        }
                        if (canvas.bonusesLeft != 0 && canvas.bonusSlot == -1 && canvas.readBits(7) == 70) {
                            // Slots are picked from 0 to 11. The pick stays selected for 100 ticks
                            // and is then cleared below.
                            canvas.bonusSlot = canvas.readBits(7) % 12;
                            canvas.bonusTick = canvas.roundTick;
                        }
                        if (canvas.bonusSlot == -1 || canvas.bonusTick + 100 >= canvas.roundTick) break;
                        canvas.bonusSlot = -1;
                        break;
                    }
                    case 2: {
                        GameCanvas2 canvas = GameCanvas2.instance;
                        int delay = canvas.unitSpawnDelay;
                        // The first spawn ignores the delay. After any spawn, the delay is set to
                        // 20 ticks.
                        if (canvas.liveUnits == 0) {
                            delay = 0;
                        }
                        if (canvas.roundTick > canvas.lastSpawnTick + delay && canvas.liveUnits < canvas.maxUnits) {
                            long spawnPos = GameCanvas2.addFixed(canvas.spawnPoint, GameCanvas2.packLong(canvas.playOriginX, canvas.playOriginY));
                            // lastSpawnTick advances even when the launch returns null, so a failed spawn
                            // still waits a full delay before the next try.
                            Actor actor = Actor.spawnUnit(instance, spawnPos, canvas.readBits(14) % 100 < canvas.idleChance, canvas.unitDuration);
                            canvas.lastSpawnTick = canvas.roundTick;
                            if (actor != null) {
                                ++canvas.liveUnits;
                            }
                        }
                        if (canvas.bonusesLeft != 0 && canvas.bonusTick + 120 < canvas.roundTick && canvas.readBits(7) < 7) {
                            canvas.bonusTick = canvas.roundTick;
                            Actor.spawnAtCell(instance, canvas.spawnPoint);
                        }
                        canvas.unitSpawnDelay = 20;
                        // During the first 20 ticks, lane items appear with a 30 in 128 chance per
                        // tick. After that the chance is 4 in 128.
                        if (canvas.readBits(7) < (canvas.roundTick < 20 ? 30 : 4)) {
                            int row = canvas.readBits(6) % 3;
                            // Rows fall on y = 42, 106 or 170, one for each of the three draw
                            // results.
                            int rowY = (row << 6) + 42;
                            long position = GameCanvas2.packLong(GameCanvas2.pixelsToWorld(48), GameCanvas2.pixelsToWorld(rowY));
                            int draw = canvas.readBits(2);
                            // A draw of 3 is folded into 0, so type 3, from 3 - 0, comes up more
                            // often than types 1 and 2.
                            if (draw == 3) {
                                draw = 0;
                            }
                            long velocity = GameCanvas2.packLong(GameCanvas2.pixelsToWorld(2 + canvas.randomBelow(2)), 0);
                            int itemType = 3 - draw;
                            // first free slot, or -1 when all ten are taken
                            int freeSlot = -1;
                            for (int i = 0; i < 10; ++i) {
                                if (canvas.effectTypes[i] == 0) {
                                    freeSlot = i;
                                    break;
                                }
                            }
                            // When all ten slots are busy, the new item is dropped rather than
                            // replacing one.
                            if (freeSlot != -1) {
                                canvas.effectTypes[freeSlot] = 1;
                                canvas.effectPositions[freeSlot] = position;
                                canvas.effectVelocities[freeSlot] = velocity;
                                canvas.effectFrames[freeSlot] = itemType;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        GameCanvas2 canvas = GameCanvas2.instance;
                        int spawnTick = canvas.roundTick + GameCanvas2.minInt(GameCanvas2.minInt(canvas.enemyCount, canvas.enemiesLeft), canvas.kind3Period) - 2;
                        // Each period must be non-zero or the modulo throws. The shift by the
                        // combined periods minus 2 sets which ticks the three spawns fall on.
                        if (spawnTick % canvas.enemyCount == 0) {
                            canvas.spawnTile(1);
                        }
                        if (spawnTick % canvas.enemiesLeft == 0) {
                            canvas.spawnTile(2);
                        }
                        if (spawnTick % canvas.kind3Period == 0) {
                            canvas.spawnTile(3);
                        }
                        if (canvas.bonusesLeft != 0 && canvas.bonusSlot == -1 && canvas.filledCells < 11 && canvas.readBits(7) == 70) {
                            int cell;
                            do {
                                // The draw repeats until it lands on an empty cell. The filledCells
                                // < 11 guard in the condition is what leaves at least one of the
                                // twelve cells free for it to find.
                                cell = canvas.readBits(8) % 12;
                            } while (canvas.cellStates[cell] != 0);
                            ++canvas.filledCells;
                            canvas.bonusSlot = cell;
                            canvas.bonusTick = canvas.roundTick;
                        }
                        if (canvas.bonusSlot != -1 && canvas.bonusTick + 30 < canvas.roundTick) {
                            canvas.bonusSlot = -1;
                            --canvas.filledCells;
                        }
                        --canvas.flashLevel;
                        for (int cell = 0; cell < canvas.cellStates.length; ++cell) {
                            // In case 3 the low 4 bits of a cell hold its kind, with bit 3 a flag
                            // and the low 3 bits a type, and bits 4 to 11 hold its age. A cell
                            // with zero low bits is treated as empty.
                            if ((canvas.cellStates[cell] & 0xF) == 0) continue;
                            int age = ((canvas.cellStates[cell] & 0xFF0) >> 4) + 1;
                            // A type 2 cell bursts once, on the tick its age equals burstAge.
                            // The burst jolts aimEaseX and aimEaseY by up to about ±1024
                            // each.
                            if ((canvas.cellStates[cell] & 0xF) == 2 && age == canvas.burstAge) {
                                int x = 40 + (cell & 3) * 42 + 2;
                                int y = 52 + (cell >> 2) * 83;
                                x += 14;
                                canvas.aimEaseX += canvas.readBits(11) - 1024;
                                canvas.aimEaseY += canvas.readBits(11) - 1024;
                                canvas.addScore(GameCanvas2.packLong(canvas.playOriginX + GameCanvas2.pixelsToWorld(120 - (120 - canvas.aimX >> 2)), canvas.playOriginY + GameCanvas2.pixelsToWorld(284)), -canvas.tableCell(14, 4, 3));
                                Effects.dispatch(42, 0, 0L, GameCanvas2.packLong(canvas.playOriginX + GameCanvas2.pixelsToWorld(x), canvas.playOriginY + GameCanvas2.pixelsToWorld(y + 18 + 12)), 0, canvas.randomBelow(360));
                                canvas.flashLevel = 7;
                            }
                            // Type 2 cells live past age 46 and all others past age 30. Clearing a
                            // cell also lowers filledCells so the count matches the occupied cells.
                            if (age > ((canvas.cellStates[cell] & 0xF) == 2 ? 46 : 30)) {
                                canvas.cellStates[cell] = 0;
                                --canvas.filledCells;
                            } else {
                                // Only the age field is replaced here; the kind bits are kept.
                                canvas.cellStates[cell] = canvas.cellStates[cell] & ~0xFF0 | age << 4;
                            }
                            if ((canvas.cellStates[cell] & 8) != 0) {
                                // The score popup fires once, at age 15 after a hit, and never for
                                // type 3. Type 4 uses the second value from tableCell.
                                if ((canvas.cellStates[cell] & 7) != 3 && age == 15) {
                                    int x = 40 + (cell & 3) * 42 + 2;
                                    int y = 52 + (cell >> 2) * 83;
                                    x += 14;
                                    y += 21;
                                    int popupX = canvas.playOriginX + GameCanvas2.pixelsToWorld(x);
                                    int popupY = canvas.playOriginY + GameCanvas2.pixelsToWorld(y);
                                    int column = (canvas.cellStates[cell] & 7) == 4 ? 1 : 0;
                                    Effects.spawnAt(popupX, popupY, canvas.tableCell(14, 4, column) * 5);
                                }
                            }
                        }
                        if (GameCanvas2.isFireHeld()) {
                            GameCanvas2 ratGame = canvas;
                            int aimX = ratGame.aimX;
                            int aimY = ratGame.aimY;
                            ratGame.aimEaseY -= 250;
                            ratGame.recoil += 2;
                            // recoil rises by 2 per firing tick, capped at 7, and drains by 1
                            // on idle ticks.
                            if (ratGame.recoil > 7) {
                                ratGame.recoil = 7;
                            }
                            int slot = GameCanvas2.findSlot(aimX, aimY);
                            int missed = 1;
                            if (slot != -1) {
                                int cellValue = ratGame.cellStates[slot];
                                // A hit counts only when the cell's offset lies more than 2 above
                                // the cursor row. Otherwise an empty or missed cell may end the
                                // turn if it is the selected slot.
                                if (cellValue != 0 && ratGame.getSlotOffset(slot) < aimY - 2) {
                                    missed = 0;
                                    if ((cellValue & 8) == 0) {
                                        int col = slot & 3;
                                        int row = slot >> 2;
                                        int x = 40 + col * 42 + 2;
                                        int y = 52 + row * 83;
                                        x += 14;
                                        int age;
                                        if ((cellValue & 7) != 1 && (cellValue & 7) != 2) {
                                            age = 15;
                                            ratGame.addScore(GameCanvas2.packLong(ratGame.playOriginX + GameCanvas2.pixelsToWorld(x), ratGame.playOriginY + GameCanvas2.pixelsToWorld(y)), -ratGame.tableCell(14, 4, 2));
                                        } else {
                                            age = 0;
                                            ratGame.roundScore += ratGame.tableCell(14, 4, (cellValue & 7) == 2 && (ratGame.cellStates[slot] & 0xFF0) >> 4 > 32 ? 1 : 0) * 5;
                                        }
                                        if ((cellValue & 7) == 2 && (ratGame.cellStates[slot] & 0xFF0) >> 4 > 32) {
                                            // A type 2 cell older than 32 is rewritten as type 4
                                            // with the flag set. In both branches bit 3 is set, so
                                            // the same cell cannot be hit twice.
                                            ratGame.cellStates[slot] = ratGame.cellStates[slot] & ~0xFFF | age << 4 | 4 | 8;
                                        } else {
                                            ratGame.cellStates[slot] = ratGame.cellStates[slot] & ~0xFF0 | age << 4 | 8;
                                        }
                                    }
                                } else if (ratGame.bonusSlot == slot) {
                                    ratGame.nextTurn();
                                    --ratGame.filledCells;
                                }
                            }
                            if (missed != 0) {
                                if (slot == -1) {
                                    // The miss mark is drawn only for x strictly between 16 and
                                    // 224.
                                    if (aimX > 16 && aimX < 224) {
                                        ratGame.graphics.setColor(8406609);
                                        ratGame.graphics.fillRect(aimX - 1, aimY - 1, 2, 2);
                                        ratGame.graphics.setColor(13421772);
                                        ratGame.graphics.drawLine(aimX, aimY, aimX, aimY);
                                        Effects.spawnFixed(GameCanvas2.packLong(ratGame.playOriginX + GameCanvas2.pixelsToWorld(aimX), ratGame.playOriginY + GameCanvas2.pixelsToWorld(aimY)), 13421772);
                                        Effects.spawnFixed(GameCanvas2.packLong(ratGame.playOriginX + GameCanvas2.pixelsToWorld(aimX), ratGame.playOriginY + GameCanvas2.pixelsToWorld(aimY)), 8406609);
                                    }
                                } else {
                                    ratGame.graphics.setColor(0);
                                    ratGame.graphics.drawLine(aimX - 1, aimY - 1, aimX - 1, aimY - 1);
                                    ratGame.graphics.setColor(10066329);
                                    ratGame.graphics.drawLine(aimX, aimY, aimX, aimY);
                                    Effects.spawnFixed(GameCanvas2.packLong(ratGame.playOriginX + GameCanvas2.pixelsToWorld(aimX), ratGame.playOriginY + GameCanvas2.pixelsToWorld(aimY)), 13421772);
                                }
                            }
                        } else if (canvas.recoil > 0) {
                            --canvas.recoil;
                        }
                        int dirs = canvas.readDirections(false) | canvas.readDpadMask();
                        canvas.heldActions = 0L;
                        canvas.clearHeldKeys();
                        if (dirs != 0) {
                            // The anchor stays on a 4 by 3 grid: columns 0 to 3 and rows 0 to 2.
                            canvas.aimCol = GameCanvas2.clampInt(canvas.aimCol + GameCanvas2.dirX(dirs), 0, 3);
                            canvas.aimRow = GameCanvas2.clampInt(canvas.aimRow + GameCanvas2.dirY(dirs), 0, 2);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        GameCanvas2 canvas = GameCanvas2.instance;
                        int dirs = canvas.readDirections(false) | canvas.readDpadMask();
                        canvas.heldActions = 0L;
                        canvas.clearHeldKeys();
                        if (dirs != 0) {
                            if ((dirs & 8) != 0) {
                                --canvas.catcherLane;
                                if (canvas.catcherLane < 0) {
                                    canvas.catcherLane = 0;
                                }
                            } else if ((dirs & 2) != 0) {
                                ++canvas.catcherLane;
                                // The selection row is kept within 0 to 4, matching the five hover
                                // slots.
                                if (canvas.catcherLane > 4) {
                                    canvas.catcherLane = 4;
                                }
                            }
                            if (canvas.bonusSlot == canvas.catcherLane) {
                                canvas.nextTurn();
                            }
                        }
                        // This spawns on ticks 1, 1 + dropInterval and so on. dropInterval must
                        // not be zero.
                        if ((instance.roundTick - 1) % instance.dropInterval == 0) {
                            instance.fillSlot(0);
                        }
                        int i = 0;
                        while (i < 4) {
                            if (instance.cellStates[i] != 0) {
                                instance.cellStates[i] = instance.cellStates[i] & ~0xFFFF | (instance.cellStates[i] & 0xFFFF) + 1;
                            }
                            ++i;
                        }
                        if (instance.bonusesLeft != 0 && instance.bonusSlot == -1 && instance.readBits(7) == 70) {
                            do {
                                // The hover pick is redrawn until it differs from the current
                                // selection row, so it never starts on the player.
                                instance.bonusSlot = instance.readBits(6) % 5;
                            } while (instance.bonusSlot == instance.catcherLane);
                            instance.bonusTick = instance.roundTick;
                        }
                        if (instance.bonusSlot == -1 || instance.bonusTick + 50 >= instance.roundTick) break;
                        instance.bonusSlot = -1;
                        break;
                    }
                    case 5: {
                        // This spawns every tableCell(17, index, 1) ticks, and that value must not be
                        // zero.
                        if (instance.roundTick % instance.tableCell(17, instance.roundLevel, 1) == 0) {
                            int lane;
                            while ((lane = ElapsedTimer.nextRandom() & 3) == instance.lastLane && instance.laneRepeats >= 1) {
                            }
                            if (lane == instance.lastLane) {
                                ++instance.laneRepeats;
                            } else {
                                instance.lastLane = lane;
                                instance.laneRepeats = 0;
                            }
                            long velocity = GameCanvas2.packLong(0, GameConstants.stepSize);
                            int startY = -pixelsToWorld(22);
                            // Even lanes enter from below and move up; odd lanes enter from above
                            // and move down.
                            if ((lane & 1) == 0) {
                                velocity = GameCanvas2.packLong(0, -GameConstants.stepSize);
                                startY = pixelsToWorld(320) + pixelsToWorld(22);
                            }
                            long position = GameCanvas2.packLong(pixelsToWorld(lane * 43 + 34 + 21) + instance.playOriginX, startY + instance.playOriginY);
                            Actor.spawnAt(instance, position, velocity, lane);
                            instance.lastLaneSpawnTick = instance.roundTick;
                        }
                        if (instance.bonusesLeft > 0 && instance.bonusTick + 120 < instance.roundTick && instance.readBits(7) < 7) {
                            instance.bonusTick = instance.roundTick;
                            int originX = (int)(instance.boardTopLeft >> 32);
                            int lane = instance.readBits(2);
                            long position = GameCanvas2.packLong(GameCanvas2.pixelsToWorld(originX + lane * 43 + 21) + instance.playOriginX, GameCanvas2.pixelsToWorld(160) + instance.playOriginY);
                            Actor.spawnAtCell(instance, position);
                        }
                        // spawnCursor runs on ticks 30, 110, 190 and so on.
                        if ((instance.roundTick - 30) % 80 == 0) {
                            Actor.spawnCursor(instance);
                        }
                    }
                }
                return;
            }
        }
    }

	final void updateClock() {
		this.gameClock.updateElapsed();
	}

	final void tick() {
		if (this.paintTime >= this.screenDeadline)
			this.pressKey(38);
		int row;
		this.dispatch((row = this.tableCell(0, this.screenId, 0)) & 255);
		if (this.screenPainted) {
			if (!this.readyActionDone) {
				this.readyActionDone = true;
				this.dispatch(row >>> 24);
			}

			if (!this.threadStarted) {
				this.threadStarted = true;
				// Bits 8-15 of column 1 name a thread to start, and 255 means none. The dirty flag
				// makes this happen once.
				int thread = this.tableCell(0, this.screenId, 1) >> 8 & 255;
				if (thread != 255)
					this.startThread(thread);
			}
		}

		if (this.activeText != null) {
			this.activeText.handleKey();
			this.updateStatus();
		}

	}

	/**
	 * -128 means no state, in which case triggers are re-evaluated instead of setting a slot.
	 */
	private void updateStatus() {
		if (this.activeText != null) {
			int state = this.activeText.getPageKey();
			if (this.lastScrollerState != state) {
				this.removeSlot(this.keyBindings[0]);
				this.removeSlot(this.keyBindings[5]);
				if (state != -128) {
					this.lastScrollerState = state;
					this.setSlot(state);
				} else {
					this.lastScrollerState = -128;
					this.applyTriggers();
				}

				this.markDirty(true);
			}
		}
	}

	/**
	 * The scan stops at the first trigger whose slot state disagrees with its condition. Then
	 * every slot is rebuilt from scratch rather than patched.
	 */
	final void applyTriggers() {
		if (!this.switchingScreen) {
			boolean changed = false;
			long bits = this.screenTriggers[this.screenId];
			int index = 0;

			// each set bit marks a trigger whose condition is checked against its slot
			while (bits != 0L) {
				if (bits % 2L != 0L) {
					if (checkCondition(this.lookupEvent(index) & 255)) {
						if (!this.hasSlot(index)) {
							changed = true;
							break;
						}
					} else if (this.hasSlot(index)) {
						changed = true;
						break;
					}
				}

				++index;
				bits >>= 1;
			}

			if (changed) {
				this.resetSlots();
				this.bindTriggers();
				this.markDirty(true);
			}
		}
	}

	/**
	 * The key packs the slot into the low 16 bits and the trigger index above them. A missing
	 * entry returns 0, which checkCondition treats as true.
	 */
	private int lookupEvent(int index) {
		int key = this.screenId | index << 16;
		int size = this.tableRows(4);
		int found = -1;

		for (int row = 0; row < size; ++row) {
			if (this.tableCell(4, row, 0) == key) {
				found = row;
				break;
			}
		}

		return found != -1 ? this.tableCell(4, found, 1) : 0;
	}

	private void bindTriggers() {
		int index = 0;

		for (long bits = this.screenTriggers[this.screenId]; bits != 0L; bits >>= 1) {
			if (bits % 2L != 0L
					&& checkCondition(this.lookupEvent(index) & 255))
				this.setSlot(index);

			// Index 35 is also inserted at queue position 2. Entries from there up to baseValue
			// shift one place up, but baseValue itself is unchanged.
			if (index == 35) {
				for (int pos = this.listCount; pos > 1; --pos)
					this.listTriggers[pos] = this.listTriggers[pos - 1];

				this.listTriggers[2] = index;
			}

			++index;
		}

		int selected;
		// The selected queue position is clamped so it stays within the rebuilt queue.
		if ((selected = this.screenCursors[this.screenId]) > 0
				&& selected > this.listCount - 1)
			this.screenCursors[this.screenId] = this.listCount - 1;

		this.lastScrollerState = -128;
		this.updateStatus();
	}

	/**
	 * Kind 2 entries are appended to the queue. Any other kind occupies the slot numbered by its
	 * kind.
	 */
	private void setSlot(int trigger) {
		int kind;
		if ((kind = this.tableCell(1, trigger, 0)) == 2) {
			this.listTriggers[this.listCount++] = trigger;
		} else {
			this.keyBindings[kind] = trigger;
		}

	}

	/**
	 * -128 marks an empty slot and is ignored. Removing a queued entry shifts the rest of the
	 * queue down.
	 */
	private void removeSlot(int trigger) {
		if (trigger != -128) {
			int kind;
			if ((kind = this.tableCell(1, trigger, 0)) == 2) {
				for (int pos = 0; pos < this.listCount; ++pos) {
					if (this.listTriggers[pos] == trigger) {
						System.arraycopy(this.listTriggers, pos + 1, this.listTriggers, pos,
								this.listTriggers.length - (pos + 1));
						--this.listCount;
						break;
					}
				}
			} else {
				this.keyBindings[kind] = -128;
			}

		}
	}

	private boolean hasSlot(int trigger) {
		int kind;
		if ((kind = this.tableCell(1, trigger, 0)) == 2) {
			boolean found = false;

			for (int pos = 0; pos < this.listCount; ++pos)
				if (this.listTriggers[pos] == trigger) {
					found = true;
					break;
				}

			if (!found)
				return true;
		} else {
			if (this.keyBindings[kind] == trigger)
				return true;
		}

		return false;
	}

	final void resetSlots() {
		this.listCount = 0;

		for (int pos = 0; pos < this.keyBindings.length; ++pos) {
			this.keyBindings[pos] = -128;
		}

	}

	/**
	 * This multiplies by 2048, so 3 becomes 6144 and worldToPixels(6144) gives 3 again. Inputs above
	 * about 43690 overflow int before the division.
	 */
	static final int pixelsToWorld(int value) {
		return value * 49152 / 24;
	}

	static int worldToPixels(int value) {
		return value * 24 / 49152;
	}

	/**
	 * Returns false only for action 0. -3 is accepted without doing anything.
	 */
	private boolean runAction(int action) {
		if (action == 0)
			return false;
		if (action == -3)
			return true;

		if (action == -2) {
			this.pressKey(this.listTriggers[this.screenCursors[this.screenId]]);
		} else if (action == -1) {
			this.quitGame();
		} else if (action == -4) {
			this.switchScreen(this.previousScreens[this.screenId], true);
		} else {
			// Codes of 73 and above index action lists. Each step packs the condition in bits 0-7,
			// a card in bits 8-15 and a follow-up action in the upper 16 bits. A list must contain
			// a step whose condition holds, since the loop has no other exit.
			if (action >= 73) {
				// walk the action list until the first entry whose condition holds
				int row = this.tableCell(2, action - 73, 0);
				while (true) {
					int step;
					if (checkCondition((step = this.tableCell(3, row, 0)) & 255)) {
						dispatch(step >> 8 & 255);
						this.runAction(step >>> 16);
						return true;
					}
					row++;
				}
			}
			this.switchScreen(action, false);
		}

		return true;
	}

	private void quitGame() {
		this.screenId = 0;
		this.resetSlots();
		// Data is saved before the platform request and app destruction. Any failure of the
		// request is ignored so that shutdown still happens.
		this.saveGameData("gamedata");
		if (this.openLinkOnQuit) {
			System.out.println("need connection");
			try {
				this.entry.platformRequest("http://wap.portal.example");
			} catch (Throwable e) {
			}
		}
		this.entry.destroyApp(true);
		this.entry.notifyDestroyed();
	}

	/**
	 * The low 7 bits select the condition and bit 128 negates it. Unknown codes, including 0,
	 * count as true.
	 */
	private static boolean checkCondition(int condition) {
		boolean result = true;
		switch (condition & 127) {
		case 1:
			result = instance.missionFailed;
			break;
		case 2:
			result = instance.driveAssist;
			break;
		case 3:
			result = instance.mission >= 7;
			break;
		case 4:
			result = instance.hasSavedGame;
			break;
		case 5:
			result = instance.missionDone;
			break;
		case 6: {
			GameCanvas2 game = instance;
			result = game.weaponMode == 2
					|| game.weaponMode == 1
					|| game.weaponMode == 4;
			break;
		}
		case 7: {
			GameCanvas2 game = instance;
			int start = TextBuilder.briefingBase(game.briefingLevel);
			int end = TextBuilder.briefingBase(game.briefingLevel + 1);
			result = game.briefingPage == end - start - 1;
			break;
		}
		case 8:
			result = instance.isBusy();
			break;
		case 9:
			result = instance.dialogConfirmed;
			break;
		case 10:
			result = instance.resultFlags != 0;
			break;
		case 11:
			result = instance.routeActive;
			break;
		case 12:
			result = false;
			break;
		case 13:
			result = true;
			break;
		case 14:
			result = instance.fromDelivery;
			break;
		case 15:
			result = instance.allGamesCleared;
			break;
		case 16:
			result = instance.hudDirty;
			break;
		default:
			break;
		}

		// values above 127 negate the condition
		return condition > 127 ? !result : result;
	}

	final Hero getFirstEntity() {
		return this.firstEntity;
	}

	private void tickEntities() {
		this.nodesDirty = false;
		Hero next;
		// next is read before tick, since tick may change the links.
		for (Hero entity = this.firstEntity; entity != null; entity = next) {
			next = entity.getNextActive();
			entity.tick();
		}
	}

	/**
	 * This loop only ends because removeFromWorld() unlinks the entity and advances firstEntity.
	 */
	final void removeAllEntities() {
		while (this.firstEntity != null) {
			this.firstEntity.removeFromWorld();
		}
	}

	/**
	 * When all 127 nodes are used, one removable entity is evicted first. If none can be removed,
	 * the new entity is silently not added.
	 */
	final void addEntity(Hero entity) {
		if (this.nodeCount >= 127) {
			// table full: drop the first entity that may be removed
			Hero next;
			for (Hero other = this.firstEntity; other != null; other = next) {
				next = other.getNextActive();
				if (other.isRemovable()) {
					other.removeFromWorld();
					break;
				}
			}
		}
		boolean added;
		if (this.nodeCount < 127) {
			while (this.nodeTable[this.nextNodeSlot] != null) {
				this.nextNodeSlot++;
				// The free slot search wraps at 127. It always ends because nodeCount < 127
				// guarantees a null slot.
				if (this.nextNodeSlot == 127) {
					this.nextNodeSlot = 0;
				}
			}
			this.nodeTable[this.nextNodeSlot] = entity;
			// Node ids are stored as -(index + 1), giving -1..-127. They stay negative so cellData
			// can tell an entity from a terrain value, which is never negative. entityById
			// reverses this mapping.
			entity.nodeId = (byte) -(this.nextNodeSlot + 1);
			this.nodeCount++;
			this.placeInGrid(entity);
			added = true;
		} else {
			added = false;
		}
		if (added) {
			this.insertSorted(entity, null, this.firstEntity);
			entity.inWorld = true;
			Hero.instanceCount++;
		}
	}

	final void removeEntity(Hero entity) {
		this.removeFromCell(entity, entity.tileX, entity.tileY);
		this.nodeTable[-(entity.nodeId + 1)] = null;
		this.nodeCount--;
		this.unlinkEntity(entity);
		entity.inWorld = false;
		Hero.instanceCount--;
	}

	// keeps the entity list ordered by depth
	final void insertSorted(Hero entity, Hero before, Hero after) {
		int depth = entity.getPriority();
		for (; after != null && after.getPriority() < depth; after = after.getNextActive()) {
			before = after;
		}
		for (; before != null && before.getPriority() > depth; before = before.getPrevActive()) {
			after = before;
		}
		Hero.link(before, entity);
		Hero.link(entity, after);
		if (before == null) {
			this.firstEntity = entity;
		}
	}

	final void unlinkEntity(Hero entity) {
		if (entity == this.firstEntity) {
			this.firstEntity = entity.getNextActive();
		}
		Hero.link(entity.getPrevActive(), entity.getNextActive());
	}

	final Hero entityById(byte id) {
		return this.nodeTable[-(id + 1)];
	}

	final void moveEntity(Hero entity, long oldPos) {
		int oldX = toCell((int) (oldPos >> 32));
		int newX = entity.tileX;
		int oldY = toCell((int) oldPos);
		int newY = entity.tileY;
		if (newX != oldX || newY != oldY) {
			this.removeFromCell(entity, oldX, oldY);
			this.placeInGrid(entity);
		}
	}

	/**
	 * The entity covers its cell. The value it hides is kept in savedCell so the cell can be
	 * restored when the entity leaves; stacked entities chain through these saved values.
	 */
	private void placeInGrid(Hero entity) {
		int x = entity.tileX;
		int y = entity.tileY;
		byte below = x >= 0 && x < 110 && y >= 0 && y < 80
				? this.packedGrid[y * 110 + x] : (byte) 0;
		entity.savedCell = below;
		this.setCell(x, y, entity.nodeId);
	}

	/**
	 * This walks the stack of entities on the cell. If the entity is on top, the cell gets back
	 * the value it hid. Otherwise the entity above inherits that value, so the chain stays intact.
	 */
	private void removeFromCell(Hero entity, int x, int y) {
		Hero current = this.entityAt(x, y);
		Hero above = null;
		for (; current != entity; current = current.getEntityBelow()) {
			above = current;
		}
		if (above == null) {
			this.setCell(x, y, entity.savedCell);
		} else {
			above.savedCell = entity.savedCell;
		}
		entity.savedCell = 0;
	}

	/**
	 * Cell 2 gives 2 * 49152 + 24576 = 122880, the midpoint of that cell.
	 */
	static int toCellCenter(int cell) {
		return cell * 49152 + 24576;
	}

	final long cellCenter(int x, int y) {
		return packLong(toCellCenter(x), toCellCenter(y));
	}

	/**
	 * Negative values are shifted down one cell before dividing, so -1 maps to cell -1 rather than
	 * 0 and off-map positions stay out of bounds. With 49152 units per cell, 98304 maps to cell 2.
	 */
	static int toCell(int value) {
		if (value < 0) {
			return (value - 49152) / 49152;
		}
		return value / 49152;
	}

	final boolean isInsideMap(long pos) {
		int x = toCell((int) (pos >> 32));
		return inBounds(x, toCell((int) pos));
	}

	private static boolean inBounds(int x, int y) {
		if (x >= 0 && x < 110 && y >= 0 && y < 80) {
			return true;
		}
		return false;
	}

	// negative cell values hold the id of the entity standing there
	final Hero entityAt(int x, int y) {
		if (!inBounds(x, y)) {
			return null;
		}
		byte cell;
		if ((cell = this.packedGrid[y * 110 + x]) >= 0) {
			return null;
		}
		return this.entityById(cell);
	}

	final int cellKind(int x, int y) {
		// Only the low 6 bits give the kind.
		return this.cellValue(x, y) & 0x3f;
	}

	final boolean isCellBlocked(int x, int y) {
		int kind;
		// Kind 0 always blocks, so the attribute is not looked up for it.
		byte attribute = (kind = this.cellKind(x, y)) == 0 ? (byte) 0
				: instance.tileAt(x, y);
		return isSolid(kind, attribute);
	}

	final byte cellValue(int x, int y) {
		if (x >= 0 && x < 110 && y >= 0 && y < 80) {
			byte cell;
			if ((cell = this.packedGrid[y * 110 + x]) < 0) {
				return this.entityById(cell).getTerrainBelow();
			}
			return cell;
		}
		return 0;
	}

	/**
	 * There is no bounds check, so callers must pass coordinates inside the 110 x 80 map.
	 */
	final byte cellValueUnchecked(int x, int y) {
		byte cell;
		if ((cell = this.packedGrid[y * 110 + x]) < 0) {
			return this.entityById(cell).getTerrainBelow();
		}
		return cell;
	}

	private void setCell(int x, int y, byte value) {
		this.packedGrid[y * 110 + x] = value;
	}

	final Graphics getGraphics() {
		return this.graphics;
	}

	private void invalidateAll() {
		this.fullRedraw = true;
		this.groundDirty = true;
	}

	private void markTileDirty(int x, int y) {
		if (this.isOutsideView(x, y)) {
			return;
		}
		// Dirty flags form an 11 x 15 grid indexed modulo the view size, so each visible tile has
		// exactly one entry. Tiles outside the view are not recorded here but always report dirty.
		this.dirtyTiles[y % 15 * 11 + x % 11] = true;
		this.groundDirty = true;
	}

	final boolean isTileDirty(int x, int y) {
		if (this.fullRedraw) {
			return true;
		}
		if (this.isOutsideView(x, y)) {
			return true;
		}
		return this.dirtyTiles[y % 15 * 11 + x % 11];
	}

	private boolean isOutsideView(int x, int y) {
		if (y >= this.viewRow && x >= this.viewCol && y < this.viewRow + 15
				&& x < this.viewCol + 11) {
			return false;
		}
		return true;
	}

	private void enterModeState() {
		this.startTrack(4 + this.roundVariant);
	}

	private void resetGameData(boolean storeOption) {
		this.hasSavedGame = false;
		this.weaponMode = 0;
		this.highestLevel = 0;
		this.driveAssist = true;
		this.routeActive = false;
		this.allGamesCleared = false;
		for (int i = 0; i < 6; i++) {
			this.gamesPassed[i] = false;
			this.bestScores[i] = Integer.MIN_VALUE;
		}
		if (storeOption) {
			instance.soundLevel = this.soundEffectsOn ? 1 : 0;
		}
	}

	private void removeSparkles() {
		for (int i = 0; i < 3; i++) {
			if (this.sparkles[i] != null && this.sparkles[i].inWorld) {
				this.sparkles[i].removeFromWorld();
			}
		}
	}

	/**
	 * The x1 == x2 case divides by zero and throws ArithmeticException.
	 */
	private static boolean isBelowLine(int px, int py, int x1, int y1,
			int x2, int y2) {
		if ((px - x1) * (y2 - y1) / (x2 - x1) > py - y1) {
			return true;
		}
		return false;
	}

	private void addMessage(String text, byte kind) {
		// Messages beyond 15 are dropped.
		if (this.messageCount >= 15) {
			return;
		}
		this.labels[this.messageCount] = text;
		this.messageKinds[this.messageCount] = kind;
		this.messageCount++;
	}

	final int slideOffset(int time) {
		return clampInt(time * 93 / 300, 0, 93);
	}

	// slides the message in, holds it, then slides it out
	final int messageOffset() {
		if (this.messageCount > 0) {
			int time;
			if ((time = clampInt(this.levelClock.getElapsed() - this.messageStart,
					0, 2600)) < 300) {
				return this.slideOffset(time) - 22;
			}
			if (time < 2300) {
				return 71;
			}
			return this.slideOffset(300 - (time - 300 - 2000)) - 22;
		}
		return 0;
	}

	final void createPlayer() {
		this.playerVehicle = new Player2(instance);
	}

	/**
	 * The coordinate is truncated to a byte.
	 */
	final byte getPlayerX() {
		return (byte) this.playerVehicle.tileX;
	}

	final byte getPlayerY() {
		return (byte) this.playerVehicle.tileY;
	}

    // Level loading, tile access and the per-frame world update.

    /**
     * The first call parses the level buffer and builds all tables; later calls only reset
     * transient tiles and high bits, so the parsed tables are reused.
     */
    final void loadLevel()
    {
        if (levelParsed)
        {
            // clear the transient tiles inside every stored rectangle
            for (int seq = 0; seq < 10; seq++)
            {
                int len = regionCounts[seq];
                for (int i = 0; i < len; i++)
                {
                    int rect = regionRects[seq][i];
                    // Each rectangle packs four bytes as x0, y0, x1, y1 from high to low; x0 takes
                    // no mask, so a top byte of 128 or more gives a negative column.
                    int x0 = (rect >> 24);
                    int y0 = (rect >> 16) & 0xff;
                    int x1 = (rect >> 8) & 0xff;
                    int y1 = rect & 0xff;
                    for (int x = x0; x <= x1; x++)
                        for (int y = y0; y <= y1; y++)
                        {
                            byte tile;
                            if ((tile = baseTileAt(x, y)) == 1 || tile == 2 || tile == 67 || tile >= 71 && tile <= 78)
                                setTile(x, y, (byte)0);
                        }

                }

            }

            // 8799 is the last index of the 110 by 80 grid (110 * 80 = 8800); this clears the high
            // bit of every tile, which isCompatible treats as never joining a region.
            for (int j = 8799; j >= 0; j--)
                tileGrid[j] &= 127;

        } else
        {
            // The level buffer is read strictly in order: header triples, 8800 cell values, 8800
            // tile bytes, grid size, codes, frames, then ten sequences. Reordering any read shifts
            // every later field.
            loadSizedResource("/levels", 0, false);
            int i = 2;
            // Bytes are stored by column: each of four header columns takes one byte for each of
            // the three rows.
            for (int header = 0; header < 4; header++)
            {
                this.locationCounts[0][header] = dataBuffer[i++];
                this.locationCounts[1][header] = dataBuffer[i++];
                this.locationCounts[2][header] = dataBuffer[i++];
            }

            for (int header = 0; header < 3; header++)
            {
                int entryCount = 0;
                for (int layer = 0; layer < 3; layer++)
                    entryCount += this.locationCounts[header][layer];

                // Array size is the sum of the first three header bytes of that row, e.g. 2 + 3 +
                // 1 gives 6.
                this.locationX[header] = new byte[entryCount];
                this.locationY[header] = new byte[entryCount];
            }

            // The fourth header byte of each row sets how many leading entries start at -1; a
            // value above the row's array size would index past its end.
            int presetCount = maxInt(this.locationCounts[0][3], maxInt(this.locationCounts[1][3], this.locationCounts[2][3]));
            for (int header = 0; header < presetCount; header++)
            {
                for (int layer = 0; layer < 3; layer++)
                {
                    if (header < this.locationCounts[layer][3])
                    {
                        this.locationX[layer][header] = -1;
                        this.locationY[layer][header] = -1;
                    }
                }

            }

            for (int row = 0; row < 80; row++)
            {
                for (int col = 0; col < 110; col++)
                {
                    byte val = dataBuffer[i];
                    Hero entity;
                    if ((entity = entityAt(col, row)) != null)
                    {
                        // follow the chain to its last node and store the value there
                        byte next;
                        // A negative savedCell links to another node; the value is written into
                        // the last node, whose index is still non-negative.
                        while ((next = entity.savedCell) < 0)
                            entity = entityById(next);
                        entity.savedCell = val;
                    } else
                    {
                        packedGrid[row * 110 + col] = val;
                    }
                    markTileDirty(col, row);
                    i++;
                }

            }

            for (byte row = 0; row < 80; row++)
            {
                for (byte col = 0; col < 110; col++)
                {
                    byte tile = dataBuffer[i];
                    tileGrid[row * 110 + col] = tile;
                    // Tile codes 26 to 28 mark the three spawn points; 29 to 37 are three groups
                    // of three unit entries, split by group and slot.
                    if (tile >= 26 && tile <= 28)
                    {
                        startCellX[tile - 26] = col;
                        startCellY[tile - 26] = row;
                    } else if (tile >= 29 && tile <= 37)
                        if (tile >= 29 && tile <= 31)
                            addUnitEntry(0, tile - 29, col, row);
                        else if (tile >= 32 && tile <= 34)
                            addUnitEntry(1, tile - 32, col, row);
                        else if (tile >= 35 && tile <= 37)
                            addUnitEntry(2, tile - 35, col, row);
                    i++;
                }

            }

            regionCols = dataBuffer[i++];
            regionRows = dataBuffer[i++];
            int cells = regionCols * regionRows;
            // Integer division, so a 110 by 80 grid with cellW 4 gives stepX 27 and drops the
            // remainder; cellW or cellH of 0 throws ArithmeticException.
            regionWidth = 110 / regionCols;
            regionHeight = 80 / regionRows;
            byte countByte;
            // With the high bit set the count is the low seven bits plus 128, e.g. byte 0x85 gives
            // 133; otherwise the byte is the count itself.
            if (((countByte = dataBuffer[i++]) & 0x80) != 0)
                codeCount = (countByte & 0x7f) + 128;
            else
                codeCount = countByte;
            codeValues = new int[codeCount];
            codeTypes = new byte[codeCount];
            for (int code = 0; code < codeCount; code++)
            {
                // Buffer bytes are signed and are not masked, so a negative lower byte
                // sign-extends over the higher bytes of the result.
                codeValues[code] = (dataBuffer[i++] << 24) | (dataBuffer[i++] << 16) | (dataBuffer[i++] << 8) | dataBuffer[i++];
                codeTypes[code] = dataBuffer[i++];
            }

            regionLists = new byte[cells][];
            for (int cell = 0; cell < cells; cell++)
            {
                // Signed lengths: a length byte of 128 or more is negative and array creation
                // throws NegativeArraySizeException.
                int len = dataBuffer[i++];
                regionLists[cell] = new byte[len];
                for (int j = 0; j < len; j++)
                    regionLists[cell][j] = dataBuffer[i++];

            }

            for (int seq = 0; seq < 10; seq++)
            {
                int len = dataBuffer[i++];
                regionRects[seq] = new int[len];
                regionCounts[seq] = len;
                for (int k = 0; k < len; k++)
                    regionRects[seq][k] = (dataBuffer[i++] << 24) | (dataBuffer[i++] << 16) | (dataBuffer[i++] << 8) | dataBuffer[i++];

            }


            // Runs only after both grids are loaded, because matchesTile reads neighbours of every
            // cell.
            for (int row = 0; row < 80; row++)
            {
                for (int col = 0; col < 110; col++)
                {
                    int tile = cellValue(col, row) & 0x3f;
                    // first diagonal neighbour (1..4) that does not match this tile, 0 if all match
                    int corner = !matchesTile(col - 1, row - 1, tile, false) ? 1
                            : !matchesTile(col + 1, row - 1, tile, false) ? 2
                            : !matchesTile(col + 1, row + 1, tile, false) ? 3
                            : !matchesTile(col - 1, row + 1, tile, false) ? 4 : 0;
                    int bits = 0;
                    if (matchesTile(col, row - 1, tile, false))
                        bits |= 1;
                    if (matchesTile(col + 1, row, tile, false))
                        bits |= 2;
                    if (matchesTile(col - 1, row, tile, false))
                        bits |= 8;
                    if (matchesTile(col, row + 1, tile, false))
                        bits |= 4;
                    // High nibble holds the first mismatching diagonal (1 to 4), low nibble the
                    // matching sides: 1 up, 2 right, 4 down, 8 left. Example: corner 2 with up and
                    // left matching gives 0x29.
                    joinGrid[row * 110 + col] = (byte)((corner << 4) + bits);

                }

            }

            // These set-up calls run once per session, after the tables they may read are filled.
            GameInit.cleanupObjects();

            GameInit.initTable();

            GameInit.createTraffic();

            GameInit.createBlocks();

            GameInit.createRoamers();

            levelParsed = true;
        }
    }

    static boolean isSolid(int kind, int tile)
    {
        // With kind == 0 or any kind from 0 to 36 the result is true whatever tile is; otherwise
        // tile 63 to 70 or 71 to 78 decides it.
        if (kind == 0 || kind >= 0 && kind <= 36 || tile >= (67 - 4) && tile <= (67 + 3) || tile >= 71 && tile <= 78)
            return true;
        return false;
    }

    // Whether the tile at (col, row) joins a region of the given tile type; tiles with the high bit set never do.
    private boolean isCompatible(int col, int row, int tileType)
    {
        byte tile;
        // A negative byte means the high bit is set, the mark left by stampTile during a fill, so
        // filled tiles stop the recursion.
        if ((tile = tileAt(col, row)) < 0)
            return false;
        if (tileType == tile)
            return true;
        if (tileType == 11)
        {
            if (tile >= 20 && tile <= 25)
                return true;
            else
                return false;
        }
        if (tileType == 20)
        {
            if (tile == 11 || tile == 20 || tile == 24 || tile == 25)
                return true;
            else
                return false;
        }
        if (tileType == 21)
        {
            if (tile == 11 || tile == 21 || tile == 22 || tile == 23)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Recursive four-way fill; it ends because each stamped tile gets its high bit set, and its
     * depth grows with the region size.
     */
    private void fillRegion(int col, int row, long unused, boolean withPenalty, boolean withFx)
    {
        int tileIdx = tileAt(col, row) & 0x7f;
        stampTile(tileIdx, col, row, withPenalty, withFx);
        if (isCompatible(col - 1, row, tileIdx))
            fillRegion(col - 1, row, unused, false, withFx);
        if (isCompatible(col + 1, row, tileIdx))
            fillRegion(col + 1, row, unused, false, withFx);
        if (isCompatible(col, row - 1, tileIdx))
            fillRegion(col, row - 1, unused, false, withFx);
        if (isCompatible(col, row + 1, tileIdx))
            fillRegion(col, row + 1, unused, false, withFx);
    }

    final void applyTile(int tileIdx, int col, int row, long unused, boolean withPenalty, boolean withFx)
    {
        // Tiles 9, 10 and 11 spread over their whole connected region; every other tile is stamped
        // at one cell.
        if (tileIdx != 11 && tileIdx != 10 && tileIdx != 9)
            stampTile(tileIdx, col, row, withPenalty, withFx);
        else
            fillRegion(col, row, 0L, withPenalty, withFx);
    }

    final byte tileAt(int col, int row)
    {
        // No bounds check: col must be 0 to 109 and row 0 to 79, or a neighbouring row is read or
        // the array index throws.
        return tileGrid[col + row * 110];
    }

    private byte baseTileAt(int col, int row)
    {
        return (byte)(tileAt(col, row) & 0x7f);
    }

    void setTile(int col, int row, byte tile)
    {
        tileGrid[col + row * 110] = tile;
    }

    private void update(boolean countTick, boolean spawnExtras, boolean updateWorld)
    {
        deliveryStarted = false;
        if (countTick)
        {
            // After 3840 ticks with no change to levelStartTick, state 42 is queued; levelStartTick must be
            // reset elsewhere to avoid this.
            if (cityTick - levelStartTick >= 3840)
                pendingEvent = 42;
            cityTick++;
        }
        if (spawnExtras && trafficCount < 2)
        {
            int cellX = toCell((int)(cameraPos >> 32));
            int cellY = toCell((int)cameraPos);
            int left = cellX - 5;
            int top = cellY - 7;
            // try one spot on each side of the cursor
            for (int attempt = 0; attempt < 4; attempt++)
            {
                int x;
                int y;
                if (attempt == 0)
                {
                    x = left + randomBelow(11);
                    y = cellY - 10;
                } else
                if (attempt == 1)
                {
                    x = left + randomBelow(11);
                    y = cellY + 10;
                } else
                if (attempt == 2)
                {
                    x = cellX - 8;
                    y = top + randomBelow(15);
                } else
                {
                    x = cellX + 8;
                    y = top + randomBelow(15);
                }
                // Keeps a three-cell margin from every edge, so the neighbour scans below, which
                // reach four cells from x or y, stay inside the grid.
                if (x > 2 && x < 107 && y > 2 && y < 77)
                {
                    boolean placed = false;
                    if (trafficCount < 2)
                    {
                        int side;
                        if (isLaneTile(cellKind(x, y), true))
                        {
                            int vert = 0;
                            int horiz = 0;
                            // Bit 7 is the farthest cell left or above, bit 0 the farthest right
                            // or below, and the centre cell is skipped, so eight bits cover
                            // offsets -4 to +4.
                            for (int i = 7, k = 0; k <= 8; k++)
                            {
                                if (k == 4)
                                    continue;
                                if (isLaneTile(cellKind(x - 4 + k, y), false))
                                    horiz |= 1 << i;
                                if (isLaneTile(cellKind(x, y - 4 + k), false))
                                    vert |= 1 << i;
                                i--;
                            }

                            // Long runs are tested before short ones, and horizontal before
                            // vertical; the first matching pattern sets the side flag (1, 4, 2 or
                            // 8).
                            if ((horiz & 0xfc) == 120)
                                side = 1;
                            else
                            if ((horiz & 0x3f) == 30)
                                side = 4;
                            else
                            if ((vert & 0xfc) == 120)
                                side = 2;
                            else
                            if ((vert & 0x3f) == 30)
                                side = 8;
                            else
                            if ((horiz & 0x78) == 48)
                                side = 1;
                            else
                            if ((horiz & 0x1e) == 12)
                                side = 4;
                            else
                            if ((vert & 0x78) == 48)
                                side = 2;
                            else
                            if ((vert & 0x1e) == 12)
                                side = 8;
                            else
                                side = 0;
                        } else
                            side = 0;
                        if (side != 0 && isAreaClear(x, y, 1) && isFreeSpace(toCellCenter(x), toCellCenter(y), 98304, null, false, false))
                        {
                            // Only two actor and two item slots exist, matching the limits of 2
                            // checked before.
                            for (int slot = 1; slot >= 0; slot--)
                                if (!trafficCars[slot].inWorld)
                                {
                                    trafficCars[slot].setupMove(3, 3, x, y, 0, side, true, 0, 0, GameCanvas2.instance.randomBelow(3));
                                    trafficCount++;
                                    placed = true;
                                    break;
                                }

                        }
                    }
                    // An item is tried only where no actor was placed at this spot.
                    if (!placed && roamerCount < 2 && isMoveableTile(x, y) && isAreaClear(x, y, 0)
                            && isFreeSpace(toCellCenter(x), toCellCenter(y), 98304, null, false, false))
                    {
                        for (int slot = 1; slot >= 0; slot--)
                            if (!roamers[slot].inWorld)
                            {
                                roamers[slot].respawn(cellCenter(x, y), 1 << randomBelow(4), 0);
                                roamerCount++;
                                break;
                            }

                    }
                }
            }

        }
        tickEntities();
        resolveOverlaps(true);
        if (updateWorld)
        {
            updateUnits();
            if (!deliveryStarted)
            {
                for (int order = 0; order < orderCount; order++)
                    if (++orderAges[order] >= 2560)
                    {
                        int damage = settleOrder(order, false, true);
                        Effects.dispatch(52, 0, 0L, playerVehicle.position, 2000, damage);
                    }

                if (cityTick >= nextOrderTick)
                    spawnUnit(true);
                if (orderCount < tableCell(21, mission, 8))
                    spawnUnit(true);
            }
            // messageStart -1 means a message was just dropped; one update passes before the next is
            // shown.
            if (messageStart == -1)
            {
                messageStart = 0;
            } else
            if (messageCount > 0)
            {
                if (messageStart == 0)
                {
                    if (unitsReady)
                    {
                        messageStart = levelClock.getElapsed();
                        labelsDirty = false;
                        ScrollingText text;
                        if ((text = currentScrollingText()) != null)
                            text.setText(TextBuilder.getTitleText());
                    }
                } else
                {
                    int elapsed;
                    // The message is drawn from 300 to 2300 after it starts and removed at 2600;
                    // between 2300 and 2600 nothing changes.
                    if ((elapsed = levelClock.getElapsed() - messageStart) >= 300 && elapsed <= 2300)
                    {
                        if (!labelsDirty)
                        {
                            markDirty(true);
                            labelsDirty = true;
                        }
                    } else
                    if (elapsed >= 2600)
                    {
                        // drop the oldest message
                        for (int i = 1; i < messageCount; i++)
                        {
                            labels[i - 1] = labels[i];
                            messageKinds[i - 1] = messageKinds[i];
                        }

                        // Clearing the last slot releases the string and leaves count slots in
                        // use.
                        labels[messageCount - 1] = null;
                        messageCount--;
                        messageStart = -1;
                    }
                }
            }
            updateCamera();
        }
    }

    // Pushes overlapping players apart until no pair collides any more.
    private void resolveOverlaps(boolean checkSettled) {
        boolean changed = true;
        int bumps = 0;
        // Any collision restarts the whole scan from the first entity, so each pass ends at the
        // first overlapping pair; after 20 bumps both players are bounced as well so the loop can
        // make progress.
        while (changed) {
            changed = false;
            Hero cur = firstEntity;
            while (cur != null && !changed) {
                if (cur.kind >= 0 && cur.kind <= 4) {
                    Player2 pa = (Player2) cur;
                    Hero other = cur.getNextActive();
                    while (other != null && !changed) {
                        if (other.kind >= 0 && other.kind <= 4) {
                            Player2 pb = (Player2) other;
                            int dx = absInt((int) (pa.position >> 32) - (int) (pb.position >> 32)),
                                    dy = absInt((int) pa.position - (int) pb.position);
                            // The cheap box test on the high and low halves of the packed position
                            // gates the collides calls, which run both ways since collision may
                            // not be symmetric.
                            boolean near = dx <= 125000 && dy <= 125000,
                                    collided = near && (pa.checkCollision(pb) || pb.checkCollision(pa));
                            if (collided) {
                                changed = true;
                                if (!pa.moveRejected) pa.rejectMove();
                                if (!pb.moveRejected) pb.rejectMove();
                                bumps++;
                                if (bumps > 20) {
                                    pa.stop();
                                    pb.stop();
                                }
                            }
                        }
                        other = other.getNextActive();
                    }
                }
                cur = cur.getNextActive();
            }
        }
        // Players that never collided are finished here, so every player in kinds 0 to 4 leaves
        // this method settled one way or the other.
        for (Hero cur = firstEntity; cur != null; cur = cur.getNextActive()) {
            if (cur.kind >= 0 && cur.kind <= 4) {
                Player2 player = (Player2) cur;
                if (!player.moveRejected) player.commitMove();
            }
        }
        // The recursive call passes false, so the stop and re-resolve happen at most once per
        // outer call.
        if (checkSettled && playerVehicle.moveRejected) {
            playerVehicle.stop();
            resolveOverlaps(false);
        }
    }

    private void stampTile(int tileType, int cellX, int cellY, boolean withPenalty, boolean withFx) {
        // ORing in -128 sets the sign bit of the stored tile byte while keeping the type in the
        // low bits.
        byte tile = (byte) (tileType | -128);
        setTile(cellX, cellY, tile);
        markTileDirty(cellX, cellY);
        if (withFx) {
            int base = 0, ext = 0;
            // Types 1 to 11 take effect values from row tileType - 1 of table 12, types 20 to 25
            // share row 11; any other type spawns the effect with base 0 plus 64.
            if (tileType >= 1 && tileType <= 11) {

                base = tableCell(12, tileType - 1, 1);
                ext = tableCell(12, tileType - 1, 2);
                if (withPenalty) {
                    addMoney(-5, cellCenter(cellX, cellY));
                }
            } else if (tileType >= 20 && tileType <= 25) {
                base = tableCell(12, 11, 1);
                ext = tableCell(12, 11, 2);
            }
            int effectKind = base + 64, ext2 = ext;
            long pos = cellCenter(cellX, cellY);
            Effects.dispatch(effectKind, 0, 0L, pos, ext2, ElapsedTimer.nextRandom());
            // Type 4 adds three extra effects of kind 51 at the same cell centre.
            if (tileType == 4) {
                pos = cellCenter(cellX, cellY);
                for (int i = 0; i < 3; i++) {
                    effectKind = 51;
                    int dir = Effects.randomPalette(),
                            sp = Effects.randomPalette(),
                            timer = Effects.randomPalette();
                    Effects.dispatch(effectKind, dir, 0L, pos, sp, timer);
                }
            }
        }
    }

    // Bit 1 up, 2 right, 4 down, 8 left; diagonal keys count only when diagonals is set.
    final int readDirections(boolean diagonals) {
        int dirs = 0;
        // The && and || mix groups as (diagonals && 7) || 8 || (diagonals && 9), so the plain key
        // always counts and the corner keys only with diagonals; the first test assigns instead of
        // ORing because dirs is still zero.
        if (diagonals && instance.isKeyHeld(Canvas.KEY_NUM7) || instance.isKeyHeld(Canvas.KEY_NUM8) || diagonals && instance.isKeyHeld(Canvas.KEY_NUM9)) {
            dirs = 4;
        }
        // This one line calls isKeyHeld on this object rather than instance, unlike its
        // neighbours.
        if (diagonals && isKeyHeld(Canvas.KEY_NUM1) || instance.isKeyHeld(Canvas.KEY_NUM2) || diagonals && instance.isKeyHeld(Canvas.KEY_NUM3)) {
            dirs |= 1;
        }
        if (diagonals && instance.isKeyHeld(Canvas.KEY_NUM3) || instance.isKeyHeld(Canvas.KEY_NUM6) || diagonals && instance.isKeyHeld(Canvas.KEY_NUM9)) {
            dirs |= 2;
        }
        if (diagonals && instance.isKeyHeld(Canvas.KEY_NUM1) || instance.isKeyHeld(Canvas.KEY_NUM4) || diagonals && instance.isKeyHeld(Canvas.KEY_NUM7)) {
            dirs |= 8;
        }
        return dirs;
    }

    static boolean isFireHeld() {
        return instance.isInputBitSet(Canvas.FIRE) || instance.isKeyHeld(Canvas.KEY_NUM5);
    }

    // Writes the amount right-aligned into cs with thousands separators; returns the first used index.
    final int formatCash(int amount, char[] chars, boolean withSign) {
        char separator = textAt(118).charAt(0);
        // abs of Integer.MIN_VALUE stays negative, so that amount would print only the sign and
        // symbol.
        int value = absInt(amount);
        int digits = 0;
        int pos = chars.length;
        // Zero still gets one digit, because the loop below only writes while value is above zero.
        if (value == 0) {
            pos--;
            chars[pos] = '0';
        }
        for (; value > 0; value /= 10) {
            // A separator goes in before every fourth, seventh, and later digit counting from the
            // right, so 1234567 becomes $1,234,567 with the separator taken from text 118.
            if (digits != 0 && digits % 3 == 0) {
                pos--;
                chars[pos] = separator;
            }
            digits++;
            pos--;
            chars[pos] = (char) (48 + value % 10);
        }
        // chars must hold the digits, separators, the dollar sign and an optional sign; otherwise the
        // index goes below zero.
        pos--;
        chars[pos] = '$';
        if (amount < 0) {
            pos--;
            chars[pos] = '-';
        } else if (withSign) {
            pos--;
            chars[pos] = '+';
        }
        return pos;
    }

    private void resetState() {
        MidiPlayer.stopTrack();
        progressPhase = 0;
        loadProgress[0] = 3;
        loadProgress[1] = 1;
    }

    private boolean isFirstPhase() {
        return progressPhase == 1;
    }

    private boolean isLongPhase() {
        return progressPhase > 1 && getElapsedTime() > 1000;
    }

    private void advancePhase() {
        // The second progress entry counts only the first two phase steps.
        if (progressPhase < 2) loadProgress[1]++;
        progressPhase++;
    }

    private void updatePhase() {
        // Phase 1 saves both slots once; later phases switch state to 45 only after a second has
        // elapsed.
        if (isFirstPhase()) {
            hasSavedGame = true;
            saveGameData("gamedata");
            saveGameData("emmagf");
        } else if (isLongPhase()) pendingEvent = 45;
        advancePhase();
    }

    // Takes n bits from the random bit buffer, refilling it when it runs out.
    final int readBits(int n) {
        // n must stay below 32 or the mask overflows; with bitPos 28 and n 5, three old bits are
        // read and bitPos ends at 2.
        int mask = (1 << n) - 1;
        int result = (randomBits >> randomBitPos) & mask;
        if (randomBitPos + n > 31) {
            // When fewer than n bits remain, the low bits of the fresh word are ORed in above...
            // actually into the low bits of result, so the old and new bits overlap rather than
            // concatenate; bitPos becomes the count of bits taken from the new word.
            randomBits = ElapsedTimer.nextRandom();
            randomBitPos = n - (31 - randomBitPos);
            result |= randomBits & ((1 << randomBitPos) - 1);
        } else randomBitPos += n;
        return result;
    }

    final void clearEffects() {
        while (unitTotal != 0) units[0].removeFromWorld();
        Effects.flameCount = 0;
    }

    static int nextRandom() {
        return ElapsedTimer.nextRandom();
    }

    final void paintSlots(Graphics g, int x, int y, int w, int h, boolean fresh) {
        GameEngine.instance.saveClip(g);
        GameEngine.clipRect(g, x, 0, w, 320);
        for (int i = 0; i < 10; i++) {
            switch (effectTypes[i]) {
                case 1:
                    long velocity = effectVelocities[i];
                    int cx = (int) (velocity >> 32), cy = (int) velocity;
                    int drawX = maxInt(0, cx - stepY),
                            drawY = minInt(0, cy - stepX);
                    // Only on fresh frames does the target move and the drawn position step toward
                    // it.
                    if (fresh) {
                        long target = packLong(drawX, drawY);
                        effectPositions[i] = addFixed(target, effectPositions[i]);
                        effectVelocities[i] = target;
                    }
                    GameEngine.drawFrame(g, 62, worldToPixels((int) (effectPositions[i] >> 32)), worldToPixels((int) effectPositions[i]), effectFrames[i]);
                    int sx = worldToPixels((int) (effectPositions[i] >> 32)), sy = worldToPixels((int) effectPositions[i]);
                    // A sprite that leaves the 260 by 340 area on any side frees its slot.
                    if (sy > 340 || sx > 260) effectTypes[i] = 0;
                    if (sx < 0 || sy < 0) effectTypes[i] = 0;
                    break;
            }
        }
        GameEngine.instance.restoreClip(g);
    }

    public final boolean isBusy() {
        return roundStage != 0;
    }

    private int computeHeight() {
        // Shift binds looser than addition, so the whole sum is shifted: levelIndex 4 gives (20 +
        // 10) << 4 = 480, while level 9 is fixed at 720.
        return roundLevel == 9 ? 720 : 20 + ((roundLevel / 2) * 5) << 4;
    }

    private void startBusy() {
        roundClock.pause();
        roundStage = 3;
    }

    private void setupMiniGame() {
        bonusSlot = -1;
        bonusTick = roundTick = roundScore = 0;
        switch (miniGameType) {
            case 0:
                passScore = 50 * tableCell(20, roundLevel, 0);
                GameInit.startBoxesRound();
                return;
            case 1:
                passScore = 50 * tableCell(16, roundLevel, 0);
                GameInit.instance.startStainsRound();
                return;
            case 2:
                passScore = 50 * tableCell(18, roundLevel, 0) + (1 + roundLevel / 2) * 50;
                GameInit.startMachinesRound();
                return;
            case 3:
                passScore = 50 * tableCell(19, roundLevel, 0);
                GameInit.startRatsRound();
                return;
            case 4:
                passScore = 50 * tableCell(15, roundLevel, 0);
                GameInit.startShelvesRound();
                return;
            case 5:
                passScore = tableCell(17, roundLevel, 0) * 50;
                GameInit.startDropsRound();
                return;
        }
    }

    public final void clearEntities() {
        Hero next = firstEntity;
        while (next != null) {
            Hero entity = next;
            next = next.getNextActive();
            // next is read before releasing, so the walk survives removal; kinds 9, 12 and 17 are
            // kept.
            if (entity.kind != 9 && entity.kind != 12 && entity.kind != 17) entity.removeFromWorld();
        }
    }

    final void nextTurn() {
        bonusSlot = -1;
        bonusTick = roundTick;
        bonusesLeft--;
        bonusesCaught++;
        int x = 72 + ((instance.comboCount + instance.bonusesCaught - 1) * 10);
        Effects.dispatch(68, 0, 0L, packLong(instance.playOriginX + pixelsToWorld(x), instance.playOriginY + pixelsToWorld(34)), 0, 0);
        Effects.flameCount++;
    }

    final void addScore(long pos, int value) {
        int points = value * 5;
        roundScore += points;
        Effects.spawnAt((int) (pos >> 32), (int) pos, points);
    }

    final void applyBonus() {
        int sum = 0;
        // A bonus fires when roundTick - 3 is a multiple of 720 / (count + 1), so a count of 2
        // spawns every 240 steps; a count of zero skips the test and avoids division by zero.
        if (tableCell(20, roundLevel, 3) != 0) if ((roundTick - 3) % (720 / (tableCell(20, roundLevel, 3) + 1)) == 0) {
            Actor.spawnRandom(instance, 15);
            sum = 1;
        }
        if (tableCell(20, roundLevel, 2) != 0) if ((roundTick - 3) % (720 / (tableCell(20, roundLevel, 2) + 1)) == 0)
            sum += Actor.spawnRandom(instance, 14);
        if (tableCell(20, roundLevel, 4) != 0) if ((roundTick - 3) % (720 / (tableCell(20, roundLevel, 4) + 1)) == 0)
            sum += Actor.spawnRandom(instance, 13);
        pickupCount += sum;
    }

    final void removeItem(Actor item) {
        int variant = item.variant;
        Hero cur = firstEntity;
        outer:
        while (cur != null) {
            if (cur instanceof Actor) {
                Actor actor = (Actor) cur;
                if (actor.kind == 11) if (!cur.equals(item)) if (((Actor) cur).variant == variant) break outer;
            }
            cur = cur.getNextActive();
        }
        if (cur == null) laneDirections[variant] = 0;
        item.removeFromWorld();
        laneActorCount--;
    }

    final void discardItem(Actor item) {
        item.removeFromWorld();
        pickupCount--;
    }

    final void setSelection(long pos, boolean clockwise) {
        int y = worldToPixels((int) (pos >> 32)) - viewLeft;
        targetTimer = (int) pos;
        // Rows are 43 pixels tall starting at 34; points above 34 round toward zero into row 0.
        targetIndex = (y - 34) / 43;
        this.targetLocked = clockwise;
    }

    public final boolean isSelected(long pos, boolean clockwise) {
        int y = worldToPixels((int) (pos >> 32)) - viewLeft;
        int key = (int) pos;
        int row = (y - 34) / 43;
        // A later key matches counter-clockwise selection and an earlier key clockwise; clockwise picks
        // which of the two must hold.
        boolean ccw = key > targetTimer && !targetLocked,
                cw = key < targetTimer && targetLocked;
        return row == targetIndex && (clockwise ? cw : ccw);
    }

    public final int getPrimaryCount() {
        return tableCell(14, 5, 0);
    }

    public final int getSecondaryCount() {
        return tableCell(14, 5, 2);
    }

    public final int getTertiaryCount() {
        return tableCell(14, 5, 1);
    }

    private void hitAt(int x, int y, int value) {
        int slot;
        if ((slot = findSlot(x, y)) == -1) {
            Effects.spawnBurst(packLong(playOriginX + pixelsToWorld(x), playOriginY + pixelsToWorld(y)), value, 47);
            return;
        }
        // Hitting the slot that is currently hovered ends the turn first.
        if (bonusSlot == slot) nextTurn();
        int slotVal = cellStates[slot];
        if (slotPhase == 1 && slot == targetSlot) if (slotVal == 0) routeCost--;
        if (slotVal == 0) {
            Effects.spawnBurst(packLong(playOriginX + pixelsToWorld(x), playOriginY + pixelsToWorld(y)), 0, 47);
            return;
        }
        // Slot values pack kind in the top byte, a middle byte, and a 16-bit count in the low
        // half.
        int kindBits = slotVal >> 24,
                mid = (slotVal >> 16) & 0xff,
                low = slotVal & 0xffff;
        switch (kindBits) {
            case 1:
                low--;
                // A kind-1 slot is cleared when its count drops to zero or to 58; otherwise the
                // reduced count is written back.
                if (low <= 0 || low == 58) {
                    releaseSlot(slot);
                    // The extra score for the target slot is paid only once the last slot clears
                    // at the target count and slot phase is not 2.
                    if (occupiedCells == 0 && cellsSpawned == tableCell(16, roundLevel, 1)) if (slotPhase != 2) {
                        int slotCol = targetSlot & 0x00000003;
                        int slotRow = targetSlot >> 2;
                        int boxX = 40 + slotCol * 42 + 2;
                        int boxY = 52 + slotRow * 83;
                        addScore(packLong(playOriginX + pixelsToWorld(boxX + 14), playOriginY + pixelsToWorld(boxY)), tableCell(14, 1, 1) * cellsSpawned);
                    }


                    addScore(packLong(playOriginX + pixelsToWorld(x), playOriginY + pixelsToWorld(y)), tableCell(14, 1, 0));
                } else cellStates[slot] = (kindBits << 24) | (mid << 16) | low;
                break;
        }
        Effects.spawnAtRandom(packLong(playOriginX + pixelsToWorld(x), playOriginY + pixelsToWorld(y)), value, 65, 6 + readBits(5) % 5);
    }

    private void releaseSlot(int slot) {
        occupiedCells--;
        cellStates[slot] = 0;
        // Slot phase 1 moves to 3 when the last slot clears with the target count reached, and
        // clearTick records when.
        if (occupiedCells == 0) if (slotPhase == 1 && cellsSpawned == tableCell(16, roundLevel, 1)) {
            slotPhase = 3;
            slotPhaseTick = roundTick;
        }
    }

    // Maps a screen point to one of the 4x3 slots, or -1 when it hits none.
    static int findSlot(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int boxX = 40 + i * 42 + 2;
            if (x > boxX && x < boxX + 29) for (int j = 0; j < 3; j++) {
                int boxY = 52 + j * 83;
                // The index packs row in bits 2 and up and column in the low two bits, so column
                // 2, row 1 gives 6; hit boxes are 29 wide and 42 tall with open edges.
                if (y > boxY && y < boxY + 42) return j << 2 | i;
            }
        }
        return -1;
    }

    final void drawSparkles(long pos) {
        int sx = worldToPixels((int) (pos >> 32) - playOriginX),
                sy = worldToPixels((int) pos - playOriginY) - worldToPixels(gridRowHeight / 2),
                sizeX = worldToPixels(gridRowHeight) * 200 >> 8,
                sizeY = sizeX * 190 >> 8;
        for (int k = 0; k < 4; k++) {
            int angle = readBits(12) % 360,
                    dist = 100 + readBits(12) % 156;
            int px = sx + cosScaled(angle, sizeX * dist >> 8),
                    py = sy + sinScaled(angle, sizeY * dist >> 8);
            // Sparkle k is drawn with k & 3 lines going upward, but the loop stops after the
            // width-2 line, so k 3 draws two lines.
            for (int r = k & 3; r > 0; r--) {
                int color = readBits(2) == 1 ? 0x88C602 : 0x9ADE07;
                graphics.setColor(color);
                GameEngine.drawHLine(graphics, px - r, py--, px + r - 1);
                if (r == 2) break;
            }
        }
    }

    public final int getCountB() {
        return tableCell(14, 3, 2);
    }

    public final int getCountC() {
        return tableCell(14, 3, 0);
    }

    final void spawnTile(int kind) {
        // The cap of 11 keeps at least one of the 12 slots free, since the pick loop below would
        // spin forever with none free.
        if (filledCells >= 11) return;
        int slot;
        while (cellStates[slot = readBits(7) % 12] != 0 || bonusSlot == slot) ;
        filledCells++;
        int value = kind | randomBelow(3) << 24;
        cellStates[slot] = value;
    }

    final int getSlotOffset(int slot) {
        int baseRow = 52 + 83 * (slot >> 2),
                state = cellStates[slot],
                kindBits = state & 7,
                level = (state & 0xff0) >> 4,
                extra = 0;
        // Bit 8 of the state selects which offset rule applies; the level sits in bits 4 to 11.
        if ((state & 8) != 0) {
            switch (kindBits) {
                case 1:
                case 2:
                case 4:
                    int t = 37 - (30 - level) + 1;
                    extra = t + (t >> 2);
                    break;
            }
        } else {
            if (level < 4) extra = ((4 - level) * 37) >> 2;
            if ((state & 8) == 0 && (kindBits == 2 || kindBits == 4)) {
                if (level > 42) extra = ((4 - (46 - level)) * 37) >> 2;
            } else if (level > 26) extra = ((4 - (30 - level)) * 37) >> 2;
        }
        return baseRow + extra;
    }

    final void updateAim() {
        // Ease the smoothed coordinates towards the anchor (8.8 fixed point).
        aimEaseX = (aimCol << 8) + ((aimEaseX - (aimCol << 8)) * 110 >> 8);
        // Same easing as X but keeps 130/256 of the gap per call, so Y settles more slowly than X.
        aimEaseY = (aimRow << 8) + ((aimEaseY - (aimRow << 8)) * 130 >> 8);
        // A second easing stage chases the already smoothed value, giving a two-pole lag instead
        // of a single exponential step.
        aimSmoothX = aimEaseX + ((aimSmoothX - aimEaseX) * 110 >> 8);
        aimSmoothY = aimEaseY + ((aimSmoothY - aimEaseY) * 130 >> 8);
        // The 8.8 values are scaled by 42 and 83 here, so a one-unit move of the anchor shifts the
        // view by 42/256 and 83/256 pixels respectively.
        int sx = 10240 + 42 * aimSmoothX + 512;
        int sy = 13312 + 83 * aimSmoothY;
        int constX = 3712;
        int constY = 8064;
        sx += constX;
        sy += constY;
        // When a timer runs out, pick a new random jitter target.
        jitterTimerX -= 15;
        // Each call drops the timer by 15 from 90, so a new X target is picked on every seventh
        // call.
        if (jitterTimerX < 0) {
            jitterTimerX = 90;
            jitterFromX = jitterToX;
            // readBits(12) gives 0..4095; modulo 1024 minus 512 keeps the target in -512..511,
            // which is at most two pixels after the final shift.
            jitterToX = readBits(12) % 1024 - 512;
        }
        jitterTimerY -= 15;
        if (jitterTimerY < 0) {
            jitterTimerY = 90;
            jitterFromY = jitterToY;
            jitterToY = readBits(12) % 1024 - 512;
        }
        // Blend from the previous jitter target to the current one.
        int blendX = cosScaled(jitterTimerX, 255);
        int jitterX = jitterFromX + ((jitterToX - jitterFromX) * blendX >> 8);
        int blendY = cosScaled(jitterTimerY, 255);
        int jitterY = jitterFromY + ((jitterToY - jitterFromY) * blendY >> 8);
        sx += jitterX;
        sy += jitterY;
        // The 8.8 sum is turned into whole pixels here; everything above stays in fixed point to
        // keep sub-pixel motion.
        aimX = sx >> 8;
        aimY = sy >> 8;
    }

    // Tries up to three random slots and takes a free one that lies at least 5 away from every occupied slot.
    final void fillSlot(int flags) {
        int iterations = 0;
        int drawnMask = 0;
        // The mask records which of the four slots were drawn, so the loop also stops once every
        // slot has been seen, although at most three draws happen anyway.
        while (drawnMask != 0xF && iterations < 3) {
            int candidate = readBits(2);
            drawnMask |= 1 << candidate;
            ++iterations;
            if (cellStates[candidate] == 0) {
                int minDist = Integer.MAX_VALUE;
                for (int other = 4; --other >= 0; ) {
                    if (other != candidate && landingTicks[other] != 0) {
                        // The slot position is roundTick + (candidate + 1) * 13 + 41; for
                        // candidate 0 that is roundTick + 54. The occupied distance is measured
                        // against this position.
                        minDist = minInt(absInt(landingTicks[other]
                                        - (roundTick + ((candidate + 1) * 13 + 31 + 10))),
                                minDist);
                    }
                }
                if (minDist >= 5) {
                    // Bit 16 marks the slot as taken, so even a zero flags value leaves enemyX
                    // non-zero and the slot counts as occupied.
                    cellStates[candidate] = 0x10000 | flags;
                    landingTicks[candidate] = roundTick + ((candidate + 1) * 13 + 31 + 10);
                    return;
                }
            }
        }
    }

    final int getLevelMoney() {
        return levelMoney;
    }

    final void resetCounters() {
        this.mission = 0;
        this.levelMoney = 0;
        this.comboCount = 0;
        this.levelStartTick = 0;
        for (int i = 0; i < 7; i++) {
            this.moneyByLevel[i] = 0;
        }
        if (this.playerVehicle != null && this.playerVehicle.inWorld) {
            this.playerVehicle.removeFromWorld();
        }
        this.orderCount = 0;
        this.shopIndex = 0;
        this.deliveredCount = 0;
    }

    final boolean isFinished() {
        // Finished once the money reaches the money goal stored for the current level in column 7 of
        // table 21.
        if (this.levelMoney >= this.getMoneyGoal(this.mission)) {
            return true;
        }
        return false;
    }

    public final boolean isDone() {
        return this.missionDone;
    }

    final int getMoneyGoal(int level) {
        return tableCell(21, level, 7);
    }

    private void playSetA() {
        this.playStep(81);
        this.playStep(82);
        this.playStep(83);
        this.playStep(84);
    }

    private void playSetB() {
        this.playStep(85);
        this.playStep(86);
        this.playStep(87);
        this.playStep(88);
    }

    final void playSequence() {
        // Levels 5 and 6 replay the level 1 and 2 steps before their own set, so higher levels
        // build on the lower layouts.
        switch (this.mission) {
            default:
                break;
            case 2: {
                this.playStep(80);
                break;
            }
            case 1: {
                this.playStep(79);
                break;
            }
            case 3: {
                this.playSetB();
                break;
            }
            case 4: {
                this.playSetA();
                break;
            }
            case 5: {
                this.playStep(79);
                this.playStep(80);
                this.playSetB();
                break;
            }
            case 6: {
                this.playStep(79);
                this.playStep(80);
                this.playSetA();
                break;
            }
            case 0: {
                break;
            }
        }
    }

    private void fillRect(int x1, int y1, int x2, int y2, byte value) {
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                // Floor tiles are never overwritten, so rectangles only paint over non-floor
                // cells.
                if (this.isFloorTile(x, y)) continue;
                this.setTile(x, y, value);
            }
        }
    }

    private void playStep(int step) {
        // Step numbers start at 79, so 79 indexes row 0 of the sequence tables.
        int count = this.regionCounts[step - 79];
        for (int i = 0; i < count; ++i) {
            int rect;
            int x1;
            int y1;
            int x2;
            int y2;
            // Each entry packs x1, y1, x2, y2 into one byte each.
            x1 = (rect = this.regionRects[step - 79][i]) >> 24;
            y1 = rect >> 16 & 0xFF;
            x2 = rect >> 8 & 0xFF;
            y2 = rect & 0xFF;
            if (step == 80) {
                // Step 80 draws a framed box: horizontal edges use value 2, vertical edges value
                // 1, and the inside is filled with 67.
                this.fillRect(x1 + 1, y1, x2 - 1, y1, (byte) 2);
                this.fillRect(x1 + 1, y2, x2 - 1, y2, (byte) 2);
                this.fillRect(x1, y1 + 1, x1, y2 - 1, (byte) 1);
                this.fillRect(x2, y1 + 1, x2, y2 - 1, (byte) 1);
                this.fillRect(x1 + 1, y1 + 1, x2 - 1, y2 - 1, (byte) 67);
                continue;
            }
            if (step == 79) {
                // A plain strip gets value 2 when it is wider than it is tall, and 1 otherwise.
                this.fillRect(x1, y1, x2, y2, x2 - x1 > y2 - y1 ? (byte) 2 : 1);
                continue;
            }
            if (step == 82 || step == 86 || step == 84 || step == 88) {
                byte firstTile;
                byte secondTile;
                if (step == 82 || step == 86) {
                    firstTile = 74;
                    secondTile = 72;
                } else {
                    firstTile = 71;
                    secondTile = 73;
                }
                for (int j = y1; j <= y2; ++j) {
                    int start;
                    // Odd rows start one cell to the right, so the two values alternate in a
                    // checker pattern.
                    for (int k = start = x1 + ((j & 1) != 0 ? 1 : 0); k <= x2; ++k) {
                        byte tile = (k - start & 1) == 0 ? firstTile : secondTile;
                        // The last column is written only when it would get the second value, so
                        // the first value never ends a row.
                        if (k != x2 || k == x2 && tile == secondTile) {
                            this.setTile(k, j, tile);
                        }
                    }
                }
                continue;
            }
            byte firstTile;
            byte secondTile;
            if (step == 81 || step == 85) {
                firstTile = 75;
                secondTile = 77;
            } else {
                firstTile = 78;
                secondTile = 76;
            }
            for (int j = x1; j <= x2; ++j) {
                int start;
                // This is the same checker pattern with the axes swapped: the alternation runs
                // along y for each column.
                for (int k = start = y1 + ((j & 1) != 0 ? 1 : 0); k <= y2; ++k) {
                    byte tile = (k - start & 1) == 0 ? firstTile : secondTile;
                    if (k != y2 || k == y2 && tile == secondTile) {
                        this.setTile(j, k, tile);
                    }
                }
            }
        }
    }

    final int getChosenKind() {
        // Zero means no index is stored, so the player's kind is returned instead; stored values
        // are offset by one.
        if (this.vehicleChoice == 0) {
            return this.playerVehicle.kind;
        }
        return this.vehicleChoice - 1;
    }

    static int sumPrefix(int[] values, int last, int sum) {
        for (int i = 0; i <= last; ++i) {
            // MIN_VALUE entries are skipped as blanks. The bound is inclusive, so last + 1
            // elements are read.
            if (values[i] == Integer.MIN_VALUE) continue;
            sum += values[i];
        }
        return sum;
    }

    final int getLevel(boolean stripFinished) {
        int mask;
        int value;
        int i;
        if (this.briefingLevel < 7) {
            value = this.tableCell(21, this.briefingLevel, 13);
        } else {
            // This fixed packed value stands in for briefingLevel 7 and above, which are not in table 21.
            value = 136942619;
        }
        // Three bits per sub-level.
        for (mask = 7, i = 0; i < this.briefingPage; ++i) {
            mask <<= 3;
        }
        // For example, with briefingPage 2 the mask is 7 << 6 = 448, and the field read is bits 6..8.
        value = (value & mask) >> this.briefingPage * 3;
        // Values 4..7 mean the same sub-level with a finished bit set; stripFinished removes that bit.
        if (stripFinished && value >= 4) {
            return value - 4;
        }
        return value;
    }

    private void updateState() {
        int cellX;
        int cellY;
        if (this.briefingLevel < 7) {
            cellX = this.tableCell(21, this.briefingLevel, 11);
            cellY = this.tableCell(21, this.briefingLevel, 12);
        } else {
            cellX = 0x3D;
            cellY = 0x1D;
        }
        long center = this.cellCenter(cellX, cellY);
        // The heavy reload runs only when the level key changes, so repeated calls for the same
        // level just refresh the text and the win flag.
        if (this.briefingCenter != center) {
            // The message list is emptied before the jump and the sparkles are re-placed after
            // it, in the order GameInit.loadLvl runs the two.
            GameInit.clearMessages();
            this.clearActors();
            this.clearEffects();
            this.clearBlocks();
            this.clearItems();
            this.cameraLead = 0L;
            this.moveCursor(center);
            this.updateViewport();
            this.invalidateAll();
            GameInit.placeSparkles();
            this.briefingCenter = center;
        }
        ScrollingText text;
        if ((text = this.currentScrollingText()) != null) {
            text.setText(TextBuilder.getBriefingPage());
        }
        // A raw field value of 4 or more, with the finished bit, marks the level as won.
        if (this.getLevel(false) >= 4) {
            this.sessionActive = true;
        }
        this.markDirty(true);
    }

    private void initState() {
        this.sessionActive = false;
        this.briefingCenter = 0L;
        this.fogEnabled = true;
        this.levelClock.resume();
        this.removeAllEntities();
        this.updateState();
    }

    final void updateUnits() {
        for (int i = 0; i < this.orderCount; ++i) {
            Effects unit = this.customers[i];
            switch (this.screenId) {
                default:
                    break;
                case 5: {
                    // Only units near the player react.
                    if (unit.pixelX - 49152 <= this.playerVehicle.pixelX
                            && unit.pixelX + 49152 >= this.playerVehicle.pixelX
                            && unit.pixelY - 49152 <= this.playerVehicle.pixelY
                            && unit.pixelY + 49152 >= this.playerVehicle.pixelY) {
                        if (unit.kind - 6 == this.playerVehicle.kind) {
                            // A 2000 ms cooldown since the last action stops one unit from
                            // triggering twice in a row.
                            if (this.levelClock.getElapsed() - this.shopIndex > 2000) {
                                int order = unit.getTarget();
                                this.orderIndex = order;
                                this.miniGameType = this.orderTypes[order];
                                if (this.mission == 6) {
                                    // Level 6 is treated as level 5 for this index.
                                    this.roundLevel = this.mission - 1;
                                } else {
                                    this.roundLevel = this.mission;
                                }
                                // Zoom starts at 720 for ages up to 853 and falls linearly to 240
                                // at age 2559; for example, age 1706 gives 240 + 480 * 853 / 1706
                                // = 480. Beyond that age the value drops below 240.
                                this.roundLength = 240 + 480 * (1706 - maxInt(0, this.orderAges[order] - 853)) / 1706;
                                int group = typeToGroup(this.orderTypes[order]);
                                byte location = this.orderLocations[order];
                                int x = this.locationX[group][location];
                                int y = this.locationY[group][location];
                                // Search outwards ring by ring for the nearest floor tile.
                                int radius = 1;
                                int district;
                                // This loop has no bound: it ends only if some ring holds a floor
                                // tile.
                                while (true) {
                                    if (this.isFloorTile(x - radius, y)) {
                                        district = this.cellGroup(x - radius, y);
                                        break;
                                    }
                                    if (this.isFloorTile(x + radius, y)) {
                                        district = this.cellGroup(x + radius, y);
                                        break;
                                    }
                                    if (this.isFloorTile(x, y - radius)) {
                                        district = this.cellGroup(x, y - radius);
                                        break;
                                    }
                                    if (this.isFloorTile(x, y + radius)) {
                                        district = this.cellGroup(x, y + radius);
                                        break;
                                    }
                                    if (this.isFloorTile(x - radius, y - radius)) {
                                        district = this.cellGroup(x - radius, y - radius);
                                        break;
                                    }
                                    if (this.isFloorTile(x - radius, y + radius)) {
                                        district = this.cellGroup(x - radius, y + radius);
                                        break;
                                    }
                                    if (this.isFloorTile(x + radius, y + radius)) {
                                        district = this.cellGroup(x + radius, y + radius);
                                        break;
                                    }
                                    if (!this.isFloorTile(x + radius, y - radius)) {
                                        radius++;
                                        continue;
                                    }
                                    district = this.cellGroup(x + radius, y - radius);
                                    break;
                                }
                                this.districtGroup = district;
                                this.deliveryStarted = true;
                                this.pendingEvent = 0x29;
                                return;
                            }
                        } else {
                            // Repeat the message only for another unit or after a pause.
                            int position = unit.pixelX << 16 | unit.pixelY;
                            if (position != this.hintUnitPos || this.levelClock.getElapsed() - this.hintTime > 4600) {
                                this.hintTime = this.levelClock.getElapsed();
                                this.hintUnitPos = position;
                                this.addMessage(textAt(119), typeToGroup(this.orderTypes[unit.getTarget()]));
                            }
                        }
                    }
                }
            }
        }
    }

    void syncUnits() {
        for (int i = 0; i < this.orderCount; ++i) {
            int group = typeToGroup(this.orderTypes[i]);
            byte location = this.orderLocations[i];
            this.customers[i].reinit(group + 6, this.locationX[group][location], this.locationY[group][location], i);
            this.customers[i].setTarget(i);
        }
    }

    final void spawnUnits() {
        int count = tableCell(21, this.mission, 8);
        for (int i = 0; i < count; ++i) {
            this.spawnUnit(false);
        }
    }

    final void clearUnits() {
        for (int i = 0; i < 5; ++i) {
            if (this.customers[i].inWorld) {
                this.customers[i].removeFromWorld();
            }
        }
        this.orderCount = 0;
    }

    private void addUnitEntry(int group, int index, byte x, byte y) {
        int slot = 0;
        for (int tier = 0; tier < index; ++tier) {
            slot += this.locationCounts[group][tier];
        }
        for (; this.locationX[group][slot] != -1; ++slot) {
        }
        this.locationX[group][slot] = x;
        this.locationY[group][slot] = y;
    }

    final int countUnitsOfType(int group) {
        int count = 0;
        for (int k = 0; k < this.orderCount; ++k) {
            if (typeToGroup(this.orderTypes[k]) != group) continue;
            ++count;
        }
        return count;
    }

    final void spawnUnit(boolean stageSpawn) {
        int type;
        // After 1280 ticks without a reset of levelStartTick the cap rises to 5; level 0 waits until
        // three attempts are done first.
        int cap = this.cityTick > this.levelStartTick + 3840 - 2560
                && (this.mission != 0 || this.mission == 0 && this.deliveredCount >= 3) ? 5 : tableCell(21, this.mission, 9);
        if (this.orderCount < cap) {
            if (this.mission == 0 && this.deliveredCount < 3) {
                // The first three units of level 0 come in a fixed order of types 0, 2, 1, then
                // the rest are random.
                type = this.deliveredCount == 0 ? 0 : (this.deliveredCount == 1 ? 2 : 1);
            } else {
                int roll = randomBelow(100);
                type = 0;
                // Columns 1..7 of table 21 hold rising cumulative thresholds, and the type is how
                // many of them the 0..99 roll has passed.
                for (int j = 0; j <= 6 && roll >= this.tableCell(21, this.mission, j + 1); ++j) {
                    ++type;
                }
            }
            byte group = typeToGroup(type);
            // Higher levels unlock more entries of the group: one header block per two levels, up
            // to three blocks.
            int lastTier = clampInt(this.mission / 2, 0, 2);
            int entryCount = 0;
            for (int tier = 0; tier <= lastTier; ++tier) {
                entryCount += this.locationCounts[group][tier];
            }
            // Pick a random unused entry of the group that is not right next to the player.
            int picked = -1;
            // This keeps drawing until a free entry lies more than 5 cells from the player on some
            // axis; if every entry is excluded it never returns.
            while (true) {
                int candidate = randomBelow(entryCount);
                boolean taken = false;
                int k = 0;
                while (k < this.orderCount) {
                    if (typeToGroup(this.orderTypes[k]) == group && this.orderLocations[k] == candidate) {
                        taken = true;
                        break;
                    }
                    ++k;
                }
                if (!taken && (absInt(this.locationX[group][candidate] - this.getPlayerX()) > 5 || absInt(this.locationY[group][candidate] - this.getPlayerY()) > 5)) {
                    picked = candidate;
                }
                if (picked != -1) break;
            }
            byte location = (byte) picked;
            this.orderLocations[this.orderCount] = location;
            this.orderTypes[this.orderCount] = (byte) type;
            this.orderAges[this.orderCount] = 0;
            byte cellX = this.locationX[group][location];
            byte cellY = this.locationY[group][location];
            this.customers[this.orderCount].reinit(group + 6, cellX, cellY, this.orderCount);
            ++this.orderCount;
            if (stageSpawn) {
                TextBuilder.setBuffer(textAt(group + 142));
                TextBuilder.replacePlaceholder(this.textBuffer, 0, textAt(cellX >= 40 && cellX <= 70 && cellY >= 25 && cellY <= 55 ? 137 : (cellX <= 40 && !isBelowLine(cellX, cellY, 0, 0, 40, 25) && isBelowLine(cellX, cellY, 0, 80, 40, 55) ? 141 : (cellX >= 70 && !isBelowLine(cellX, cellY, 70, 25, 110, 0) && isBelowLine(cellX, cellY, 70, 55, 110, 80) ? 139 : (cellY <= 25 ? 138 : 140)))));
                this.addMessage(this.textBuffer.toString(), group);
            }
        }
        type = this.cityTick > this.levelStartTick + 3840 - 2560 ? 1 : 0;
        // The next spawn comes 16 * (base + 0..10) ticks later, three times sooner once the idle
        // threshold is passed.
        this.nextOrderTick = this.cityTick + 16 * (tableCell(21, this.mission, 10) + randomBelow(11)) / (type != 0 ? 3 : 1);
    }

    final int getUnitLevel(int order) {
        int age = this.orderAges[order];
        int level = 1;
        // Ages of 853 and 1706 raise the level to 2 and 3; this matches the zoom ramp above.
        for (int i = 0; i < 2 && age >= thresholds[i]; ++i) {
            level++;
        }
        return level;
    }

    static byte typeToGroup(int type) {
        byte group;
        switch (type) {
            default: {
                group = 2;
                break;
            }
            case 2:
            case 5: {
                group = 1;
                break;
            }
            case 0:
            case 3: {
                group = 0;
                break;
            }
        }
        return group;
    }

    private int settleOrder(int idx, boolean delivered, boolean announce) {
        int amount;
        if (delivered) {
            ++this.deliveredCount;
            amount = this.roundScore;
            this.comboCount += this.bonusesCaught;
        } else {
            // A failed delivery costs 450..750 in steps of 50.
            amount = -(9 + randomBelow(7)) * 50;
        }
        if (announce && !delivered) {
            byte group = typeToGroup(this.orderTypes[idx]);
            this.addMessage(textAt(120), group);
        }
        // Remove the unit and move the freed one to the end of the pool.
        Effects unit = this.customers[idx];
        if (unit.inWorld) {
            unit.removeFromWorld();
        }
        // Later entries move down one place so the arrays stay packed in 0..messageStart-1, and each
        // unit's stored index is updated to its new place.
        for (int i = idx + 1; i < this.orderCount; ++i) {
            this.orderAges[i - 1] = this.orderAges[i];
            this.orderLocations[i - 1] = this.orderLocations[i];
            this.orderTypes[i - 1] = this.orderTypes[i];
            this.customers[i - 1] = this.customers[i];
            this.customers[i - 1].setTarget(i - 1);
        }
        // The removed Effects object is put back at the end, so the pool keeps every instance for
        // reuse.
        this.customers[this.orderCount - 1] = unit;
        --this.orderCount;
        this.levelMoney += amount;
        return amount;
    }

    private boolean isFloorTile(int x, int y) {
        int kind;
        if ((kind = cellKind(x, y)) >= 1 && kind <= 36) {
            return true;
        }
        return false;
    }

    private int cellGroup(int x, int y) {
        return groupOf(cellKind(x, y));
    }

    final void steerActors(long target, int x, int y) {
        for (int i = 1; i >= 0; i--) {
            if (trafficCars[i].inWorld) {
                long rel = subFixed(trafficCars[i].position, target);
                // Either axis within 6 tiles is enough, so actors in the same row or column band
                // are steered too. The direction change is a random multiple of 20 in -100..100.
                if (absInt(trafficCars[i].tileX - x) <= 6 || absInt(trafficCars[i].tileY - y) <= 6) {
                    long angle = polarVector(-angleOf(rel), 45000);
                    trafficCars[i].baseFacing += ((instance.randomBelow(11) * 5) + -25) << 2;
                    trafficCars[i].data = angle;
                    trafficCars[i].subtype = 2;
                }
            }
        }
    }

    private void clearActors() {
        for (int i = 1; i >= 0; i--) {
            if (trafficCars[i].inWorld) {
                trafficCars[i].removeFromWorld();
            }
        }
        trafficCount = 0;
    }

    final boolean isFreeSpace(int x, int y, int range, Hero hero, boolean skipType5, boolean skipIdle) {
        Hero other = firstEntity;
        while (other != null) {
            int kind = other.kind;
            if (other != hero && (!skipType5 || kind != 5) && (kind >= 0 && kind <= 4 || kind == 5) && (!skipIdle || kind != 4 || other.subtype != 0) && other.pixelX >= x - range && other.pixelX <= x + range && other.pixelY >= y - range && other.pixelY <= y + range) {
                return false;
            }
            other = other.getNextActive();
        }
        return true;
    }

    private boolean isAreaClear(int x, int y, int radius) {
        int maxY = y + radius;
        int maxX = x + radius;
        int cy = y - radius;
        while (cy <= maxY) {
            int cx = x - radius;
            while (cx <= maxX) {
                byte tile;
                if ((tile = tileAt(cx, cy)) >= 1 && tile <= 11 || tile == 62 || tile >= 71 && tile <= 78) {
                    return false;
                }
                ++cx;
            }
            ++cy;
        }

        return true;
    }

    static boolean isLaneTile(int tile, boolean strict) {
        boolean road = tile >= 37 && tile <= 45;
        if (strict && tile == 42) {
            return false;
        }

        return road;
    }

    final boolean removeActor(Player2 actor, boolean force) {
        long cursor = this.cameraPos;
        // toCell is applied to each fixed-point half of the packed cursor. An actor within 11
        // columns and 13 rows of it is treated as on screen.
        int cursorCellX = toCell((int) (cursor >> 32));
        int cursorCellY = toCell((int) cursor);
        // Unless forced, keep pinned actors and actors close to the cursor.
        if (!force) {
            if (actor.inView) {
                return false;
            }
            if (absInt(actor.tileX - cursorCellX) < 11) {
                if (absInt(actor.tileY - cursorCellY) < 13) {
                    return false;
                }
            }
        }
        actor.removeFromWorld();
        --trafficCount;
        return true;
    }

    final int axisDelta(int input, boolean horizontal) {
        return horizontal ? turnLeft(input) : turnRight(input);
    }

    final void randomizeBlockLooks() {
        int i;
        i = 15;
        do {
            blockLooks[i] = (byte) randomBelow(3);
            --i;
        } while (i >= 0);
    }

    final void removeFromBlocks(Player2 actor, boolean restoreTiles) {
        for (int i = 0; i < pushBlockCount; i++) {
            if (pushBlocks[i] == actor) {
                pushBlocks[i].removeFromWorld();
                // The two tiles under the block get their high flag bit cleared only when nothing
                // else is within range of it and its state is 0. The second tile is found by
                // stepping from the first along the base tile's direction.
                if (restoreTiles && isFreeSpace(pushBlocks[i].pixelX, pushBlocks[i].pixelY, 98304, actor, false, true) && pushBlocks[i].subtype == 0) {
                    int cellX = actor.tileX;
                    int cellY = actor.tileY;
                    byte tile = baseTileAt(cellX, cellY);
                    clearTileFlag(cellX, cellY);
                    markTileDirty(cellX, cellY);
                    int nx = stepX(tile, cellX);
                    int ny = stepY(tile, cellY);
                    clearTileFlag(nx, ny);
                    markTileDirty(nx, ny);
                }
                // The removed entry is shifted out and the actor is parked just past the live
                // range, so the block pool keeps all its objects and spawnBlock can reuse
                // blocks[blockCount].
                for (int next = i + 1; next < pushBlockCount; next++) {
                    pushBlocks[next - 1] = pushBlocks[next];
                }
                pushBlocks[pushBlockCount - 1] = actor;
                --pushBlockCount;
                return;
            }
        }
    }

    private void clearBlocks() {
        for (int i = 0; i < pushBlockCount; i++) {
            if (pushBlocks[i].inWorld) {
                pushBlocks[i].removeFromWorld();
            }
        }
        pushBlockCount = 0;
    }

    static int stepY(int dir, int y) {
        if (dir == 75) {
            return y + 1;
        } else if (dir == 77) {
            return y - 1;
        } else if (dir == 76) {
            return y - 1;
        } else if (dir == 78) {
            return y + 1;
        } else {
            return y;
        }
    }

    static int stepX(int dir, int x) {
        if (dir == 72) {
            return x - 1;
        } else if (dir == 74) {
            return x + 1;
        } else if (dir == 71) {
            return x + 1;
        } else if (dir == 73) {
            return x - 1;
        } else {
            return x;
        }
    }

    final boolean spawnBlock(int x, int y, int dir) {
        // Only four blocks can be live at once. Past that the spawn is refused and no tiles are
        // flagged.
        if (pushBlockCount >= 4) {
            return false;
        }
        int nx = stepX(dir, x);
        int ny = stepY(dir, y);
        // Directions 71, 72, 75 and 76 anchor the block on the given cell. The others anchor it on
        // the stepped neighbour.
        int onCell = dir == 71 || dir == 72 || dir == 75 || dir == 76 ? 1 : 0;
        int cx = onCell != 0 ? x : nx;
        int cy = onCell != 0 ? y : ny;
        int renderFlags = blockLookAt(cx, cy);
        int horz = dir >= 71 && dir <= 74 ? 1 : 0;
        int side = horz == 0 && (dir == 76 || dir == 78) ? 1 : 0;
        int negSide = horz != 0 && (dir == 74 || dir == 72) ? 1 : 0;
        setTileFlag(x, y);
        setTileFlag(nx, ny);
        // The mode bits follow the direction: horizontal gives 2 or 8, vertical gives 4 or 1. The
        // velocity passed below has the sign of the step side, at 24576 on the moving axis.
        int mode = horz != 0 ? (negSide != 0 ? 2 : 8) : (side != 0 ? 4 : 1);
        pushBlocks[pushBlockCount].setupMove(4, 3, cx, cy, 0, mode, false, horz != 0 ? (negSide != 0 ? -24576 : 24576) : 0, horz != 0 ? 0 : (side != 0 ? -24576 : 24576), renderFlags);
        ++pushBlockCount;
        return true;
    }

    private void setTileFlag(int px, int py) {
        // Bit 7 of a tile byte is used as an occupancy flag. It is set here, cleared in
        // clearTileFlag, and the low 7 bits keep the tile id.
        setTile(px, py, (byte) (tileAt(px, py) | 0xffffff80));
        markTileDirty(px, py);
    }

    private void clearTileFlag(int px, int py) {
        setTile(px, py, (byte) (tileAt(px, py) & 127));
        markTileDirty(px, py);
    }

    final int blockLookAt(int px, int py) {
        // Index example: px=3, py=5 gives 105 % 16 = 9. Negative coordinates would give a negative
        // index.
        return blockLooks[((px * py * 7) % 16)];
    }

    private void clearItems() {
        for (int i = 1; i >= 0; i--) {
            if (roamers[i].inWorld) {
                roamers[i].removeFromWorld();
            }
        }
        roamerCount = 0;
    }

    final boolean isMoveableTile(int x, int y) {
        int kind;
        if ((kind = cellKind(x, y)) == 0) {
            return false;
        }
        byte tile = tileAt(x, y);
        if (kind == (47) && (tile < (63) || tile > (70)) && (tile < (71) || tile > (78))) {
            return true;
        } else {
            return false;
        }
    }

    final boolean removeItem(Tower item, boolean force) {
        long cursor = this.cameraPos;
        int cursorCellX = toCell((int) (cursor >> 32));
        int cursorCellY = toCell((int) cursor);
        // Unless forced, keep pinned items and items close to the cursor.
        if (!force) {
            if (item.inView) {
                return false;
            }
            if (absInt(item.tileX - cursorCellX) < 11) {
                if (absInt(item.tileY - cursorCellY) < 13) {
                    return false;
                }
            }
        }
        item.removeFromWorld();
        --roamerCount;
        return true;
    }

    private void applyStoreDefaults(String storeName) {
        if (storeName.equals("gamedata")) {
            resetGameData(true);
            return;
        } else {
            if (storeName.equals("lunavk")) {
                resetCounters();
            }
            return;
        }
    }

    static int groupOf(int kind) {
        // Values 1..18 map to groups 0..5 in steps of three, and the pattern repeats every 18. A
        // value of 0 gives group 0, because Java's remainder keeps the sign.
        return (kind - 1) % 18 / 3;
    }

    final int lookupCell(int kind, boolean flipped) {
        return tableCell(11, groupOf(kind), flipped ? 0 : 1);
    }

    final int neighbourMask(int x, int y, int type, boolean horzOnly, boolean vertOnly) {
        int mask = 0;
        // Only one axis is tested. vertOnly selects up (1) and down (4); otherwise it is right (2)
        // and left (8). horzOnly is not read.
        if (!vertOnly) {
            if (matchesTile(x + 1, y, type, false)) {
                mask = 0 | 2;
            }

            if (matchesTile(x - 1, y, type, false)) {
                mask |= 8;
            }
        } else {
            if (matchesTile(x, y - 1, type, false)) {
                mask = 1;
            }
            if (matchesTile(x, y + 1, type, false)) {
                mask |= 4;
            }
        }
        return mask;
    }

    final int lowNibble(int px, int py) {
        // The cell arrays are 110 cells wide, and each byte packs two 4-bit values.
        return (joinGrid[py * 110 + px] & 0x0F);
    }

    final int highNibble(int px, int py) {
        return (joinGrid[py * 110 + px] & 0xF0) >> 4;
    }

    private boolean matchesTile(int x, int y, int type, boolean onlyIfDiff) {
        // Only the low 6 bits hold the tile type. An empty cell (0) always counts as a match.
        int tile = (cellValue(x, y) & ((1 << 6) - 1));
        if (onlyIfDiff || type != tile) {
            if (tile == 0) {
                return true;
            }
            switch (type) {
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    return (tile >= 37 && tile <= 45);
                case 49:
                    return tile != 48;
                default:
                    return false;
            }
        }
        return true;
    }

    final void addMoney(int value, long pos) {
        if (value == 0) {
            return;
        }
        levelMoney += value;
        Effects.dispatch(45, 0, 0L, addFixed(pos, packLong(0, -49152)), 700 + instance.randomBelow(400), value);
    }

    final void updateCamera() {
        cameraLead = divScalar(addFixed(playerVehicle.data, cameraLead), 2);
        moveCursor(addFixed(playerVehicle.position, scaleBy(cameraLead, 3)));
        updateViewport();
    }

    final void resetCameraTick() {
        cameraLead = 0;
    }

    final void moveCursor(long pos) {
        long cursor = this.cameraPos;
        // The cursor is stored in fixed point with the column in the high 32 bits and the row in
        // the low 32 bits. The old view cell is taken before the update so a change of cell can be
        // detected.
        int curCol = (worldToPixels((int) (cursor >> 32)) - (240 >> 1)) / 24;
        int curRow = (worldToPixels((int) cursor) - (320 >> 1)) / 24;
        // The clamp keeps the cursor far enough from the map edges that a half-screen (240 by 320
        // pixels) view around it stays on the map.
        int col = clampInt((int) (pos >> 32), 245760, 5160960);
        int row = clampInt((int) (pos), 327680, 3604480);
        long packed;
        if ((packed = packLong(col, row)) != (this.cameraPos)) {
            this.cameraPos = packed;
            // groundDirty is set only when the top-left view cell changes, not on every sub-cell move,
            // so a redraw follows only a change of cell.
            if (curCol != (worldToPixels(col) - (240 >> 1)) / 24 || curRow != (worldToPixels(row) - (320 >> 1)) / 24) {
                groundDirty = true;
            }
        }
    }

    final void updateViewport() {
        long cursor = this.cameraPos;
        cameraPixelX = worldToPixels((int) (cursor >> 32));
        cameraPixelY = worldToPixels((int) cursor);
        viewLeft = cameraPixelX - (240 >> 1);
        viewTop = cameraPixelY - (320 >> 1);
        viewRowStart = viewTop / 24;
        viewRowEnd = gridEnd(viewRowStart, viewTop, 320 - bottomInset);
        viewColStart = viewLeft / 24;
        viewColEnd = gridEnd(viewColStart, viewLeft, 240);
        // The offsets are clamped only after the grid ranges are computed, so the grid start cells
        // come from the unclamped values.
        viewLeft = maxInt(viewLeft, 0);
        viewTop = maxInt(viewTop, 0);
    }

    // Last grid cell covered when a span of the given length starts at the given pixel offset.
    private static int gridEnd(int start, int offset, int span) {
        int remaining;
        // Example: offset 30 and span 240 leave 18 pixels in the first cell. Then 240 - 18 = 222,
        // which is 9 whole cells plus a remainder, so the result is start + 10.
        int cells = (remaining = span - (24 - offset % 24)) / 24;
        if (remaining % 24 != 0) {
            cells++;
        }
        return start + cells;
    }

    final int computeColor(int index, int phase, int level) {
        int r = 255;
        int g = 0;
        int b = 0;

        // Only the red channel can be non-zero. Its brightness follows phase/2 modulo 180, and
        // index and level are not read.
        int alpha = (phase / 2) % 180;
        int mult = sinScaled(alpha, 1000);

        int rA = r * mult / 1000;
        int gA = g * mult / 1000;
        int bA = b * mult / 1000;
        return rA << 16 | gA << 8 | bA;
    }

    final int smoothValue(int target) {
        if (shownMoney == Integer.MAX_VALUE) {
            shownMoney = target;
        }
        if (shownMoney != target) {
            if (absInt(shownMoney - target) <= 3) {
                shownMoney = target;
            } else {
                // Each step moves a quarter of the remaining gap, and the gap closes at once when
                // it is 3 or less. Integer.MAX_VALUE marks "unset", so the first call jumps
                // straight to the target.
                shownMoney += target - shownMoney >> 2;
            }
        }
        return shownMoney;
    }

    final void resetSmooth() {
        shownMoney = Integer.MAX_VALUE;
    }

    final void setSmooth(int value) {
        shownMoney = value;
    }

    // Maps device soft-key codes to the game's own key codes.
    private int mapKey(int key) {
        // Key -6 passes through unchanged only when soft keys are enabled. Otherwise it acts like
        // key 21.
        if (key == -6) {
            if (leftSoftIsGameKey) {
                return key;
            } else {
                return 1024;
            }
        } else if (key == -21 || key == 21) {
            return 1024;
        } else if (key == -22 || key == 22 || key == -7) {
            return 1025;
        }
        return key;
    }
}
