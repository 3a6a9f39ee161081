import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game state together with the angle and fixed-point vector helpers.
 */
public final class GameCanvas2 implements Runnable {

    boolean running;
    boolean paused;
    Image backBuffer;
    private boolean soundReady;
    private boolean musicReady;
    __Entry entry;

    static GameCanvas2 lastInstance;
    int frameBudgetMs = 100;
    protected GameScreen screen;
    protected Display display;
    public final Object lock = new Object();
    public MidiPlayer musicPlayer;
    public String[] musicFiles = {"/res000.mid", "/res001.mid", "/res002.mid", "/res003.mid", "/res004.mid", "/res005.mid",
            "/res006.mid", "/res007.mid", "/res008.mid"};
    public int[] trackLengths = {1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576};
    public int[] rowSizes = new int[72];
    private int soundLevel = 1;
    private int savedSoundLevel = 1;
    private int[] sinTable = new int[91];
    int[] pointBuffer;
    protected final byte[] dataBuffer;
    private DataInputStream input;
    private int readOffset;
    private int readLength;
    private int readIndex;
    private int readCount;
    private boolean loaded;
    private boolean loading;
    private boolean showLoading;
    private boolean loadFailed;
    private long loadStartTime;
    private boolean dataReady;
    byte[][] chunks;
    byte[][] chunkMasks;
    byte[][] chunkExtras;
    int chunkCount;
    Image[] images;
    byte[] imageFlags;
    int imageCount;
    private boolean imagesLoaded;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private byte[] tileFlags;
    private boolean tilesLoaded;
    Font[] fonts;
    private byte[][] neighbourOffsets;
    private long frameTime;
    private long lastFrameTime;
    private long elapsedTime;
    private long pauseTime;
    private long tickTime;
    private long gameTime;
    private int frameCount;
    private int fps;
    private int tickCount;
    private int scrollStep;
    int[][] grid;
    int[] keyStates;
    private int[] keyCodes;
    final Layer[] layerSet;
    short[] messageIds;
    private String[] messages;
    char lastChar;
    private int[] charCounts;
    private Thread[] workers;
    int workerCount;
    volatile int activeWorkers;
    long[] positions;
    private int[] headings;
    private Rng rootRng;
    int stepCount;
    private int selectedIndex;
    private int[] menuItems;
    private int[] scoreTable;
    private int menuOffset;
    private int menuCount;
    private int bestTime;
    int menuState;
    boolean menuOpen;
    boolean menuChanged;
    private Layer activeLayer;
    private int scrollX;
    private int scrollY;
    private boolean scrolling;
    private boolean scrollDone;
    boolean inputLocked;
    private boolean debugMode;
    private int lastKey;
    private int[] speeds;
    boolean[] visited;
    final long packedStart;
    final int width;
    final int mapWidth;
    final int height;
    final int maxSlots;
    final long seed;
    final long seed2;
    final int[] deltas;
    private Node currentNode;
    private boolean nodesDirty;
    private byte[] packedGrid;
    private Node[] nodeTable;
    private byte nodeMode;
    private int nodeCount;
    Image backImage;
    Graphics graphics;
    int viewX2;
    int viewY2;
    boolean dirty4;
    boolean fullRedraw;
    StringBuffer textBuffer;
    boolean textVisible;
    boolean textChanged;
    private byte textMode;
    private boolean dialogOpen;
    private boolean dialogConfirmed;
    private int dialogX;
    private int dialogY;
    private boolean dialogDirty;
    Unit[] playerUnits;
    boolean unitsReady;
    int unitIndex;
    int unitCount;
    final String[] labels;
    final byte[] labelColors;
    private boolean labelsDirty;
    Effect currentEffect;
    long[][][] trails;
    boolean trailsOn;
    private boolean overlayOn;
    private byte[] overlayGrid;
    final byte[] teamColors;
    final byte[] teamFlags;
    int mapLeft;
    int mapTop;
    int mapRight;
    int mapBottom;
    int[] mapBounds;
    byte[] mapData;
    byte[][] mapRows;
    private int mapSeed;
    int mapState;
    private boolean mapLoaded;
    final Rng levelRng;
    private int levelCounter;
    Unit[] units;
    int unitTotal;
    boolean unitsChanged;
    char[] numberChars;
    private int randomSeed;
    private int randomIndex;
    private int stepX;
    private int stepY;
    private int[] effectTypes;
    private long[] effectPositions;
    private long[] effectVelocities;
    private int[] effectTimers;
    private int effectCount;
    private int effectCursor;
    final Rng effectRng;
    int camX;
    int camY;
    int camTargetX;
    int camTargetY;
    int camSpeed;
    int camZoom;
    int camShake;
    boolean camLocked;
    int cursorX;
    int cursorY;
    private int cursorBlink;
    int hudX;
    int hudY;
    int hudWidth;
    int hudHeight;
    int hudOffset;
    private int hudTimer;
    int hudMode;
    int[] hudValues;
    private boolean hudDirty;
    int selection;
    int hoverIndex;
    int selectionTimer;
    int targetX;
    int targetY;
    int targetIndex;
    boolean targetLocked;
    int targetTimer;
    private byte[] targetFlags;
    Route route;
    long routeStart;
    long routeEnd;
    int routeX;
    int routeY;
    int routeLength;
    int routeStep;
    int routeDir;
    int routeCost;
    long routeTime;
    public int score;
    Route altRoute;
    Route backupRoute;
    int timeLimit;
    int timeLeft;
    int wave;
    int waveTimer;
    int enemyCount;
    int enemiesLeft;
    int kills;
    private int spawnX;
    private int spawnY;
    int bonusX;
    int bonusY;
    private int spawnTimer;
    private int spawnDelay;
    private int spawnCount;
    private int spawnLimit;
    private int spawnType;
    private int spawnDir;
    private int spawnIndex;
    int hp;
    int maxHp;
    int ammo;
    int maxAmmo;
    int fuel;
    int maxFuel;
    int lives;
    int bombs;
    short[] pathXs;
    short[] pathYs;
    int radarX;
    int radarY;
    int radarRange;
    int radarTimer;
    int radarTarget;
    int mapOffsetX;
    int mapOffsetY;
    int mapScroll;
    int mapZoom;
    int infoTimer;
    int infoIndex;
    int[] slotX;
    int[] slotY;
    int slotCount;
    Route pendingRoute;
    boolean routeActive;
    private boolean routeBlocked;
    private boolean[] weaponsOwned;
    int[] weaponAmmo;
    public int money;
    int weaponIndex;
    int weaponTimer;
    byte weaponMode;
    int mission;
    int missionState;
    int missionTimer;
    int missionTarget;
    int missionProgress;
    int missionGoal;
    private boolean missionDone;
    private boolean missionFailed;
    int[] missionStats;
    int[][] missionData;
    int[] missionRewards;
    private boolean briefingShown;
    public int highScore;
    public int totalScore;
    private long sessionStart;
    boolean sessionActive;
    private static int[] thresholds = {853, 1706};
    static final int[] bonusValues = {600, 200};
    private byte[][] headers;
    byte[][] masks;
    byte[][] colTable;
    byte headerCount;
    byte[] itemTypes;
    byte[] itemCounts;
    int[] itemPrices;
    private int shopIndex;
    private int shopScroll;
    private int shopCount;
    private int shopState;
    boolean shopOpen;
    byte shopMode;
    Unit[] shopUnits;
    Effect[] activeEffects;
    int activeEffectCount;
    Effect[] queuedEffects;
    int queuedEffectCount;
    private byte[] saveBuffer;
    Panel[] panels;
    int panelIndex;
    private long panelTime;
    private byte[] fogGrid;
    int fogX;
    int fogY;
    int fogWidth;
    int fogHeight;
    boolean fogEnabled;
    int fogLevel;
    private long lastUpdate;
    long updateInterval;
    int statusX;
    int statusY;
    int statusWidth;
    int statusHeight;
    int[] statusValues;
    int statusCount;
    public boolean exitRequested;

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
        this.pointBuffer = new int[2];
        this.dataBuffer = new byte[65080];
        this.dataReady = false;
        this.chunks = new byte[93][];
        this.fonts = new Font[2];
        this.neighbourOffsets = new byte[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        this.scrollStep = -5;
        this.layerSet = new Layer[4];
        this.messageIds = new short[20];
        this.workers = new Thread[4];
        this.activeWorkers = 0;
        this.positions = new long[73];
        this.headings = new int[73];
        this.rootRng = new Rng(null);
        this.stepCount = 0;
        this.selectedIndex = -1;
        this.menuItems = new int[6];
        this.scoreTable = new int[16];
        this.bestTime = Integer.MAX_VALUE;
        this.debugMode = false;
        this.lastKey = -128;
        this.speeds = new int[73];
        this.visited = new boolean[165];
        this.packedStart = packLong(toFixed2(24), toFixed2(264));
        this.width = toFixed2(64);
        this.mapWidth = toFixed2(233);
        this.height = toFixed2(35);
        this.maxSlots = toFixed2(32);
        this.seed = packLong(32, 112);
        this.seed2 = packLong(207, 208);
        this.deltas = new int[]{177, 115, 53, -9};
        this.packedGrid = new byte[8800];
        this.nodeTable = new Node[128];
        this.backImage = null;
        this.graphics = null;
        this.viewX2 = 0;
        this.viewY2 = 0;
        this.dirty4 = false;
        this.fullRedraw = true;
        this.textBuffer = new StringBuffer(100);
        this.playerUnits = new Unit[3];
        this.labels = new String[15];
        this.labelColors = new byte[15];
        this.overlayGrid = new byte[8800];
        this.teamColors = new byte[3];
        this.teamFlags = new byte[3];
        this.mapState = 0;
        this.levelRng = new Rng(this.rootRng);
        this.units = new Unit[64];
        this.numberChars = new char[11];
        this.randomSeed = Rng.next();
        this.randomIndex = 0;
        this.stepX = toFixed2(1) / 16;
        this.stepY = toFixed2(1) / 16;
        this.effectTypes = new int[10];
        this.effectPositions = new long[10];
        this.effectVelocities = new long[10];
        this.effectTimers = new int[10];
        this.effectRng = new Rng(this.rootRng);
        this.hudValues = new int[12];
        this.selection = 0;
        this.hoverIndex = -1;
        this.selectionTimer = 0;
        this.targetIndex = -1;
        this.targetLocked = false;
        this.targetFlags = new byte[4];
        this.timeLimit = 20;
        this.spawnDelay = 45;
        this.slotX = new int[4];
        this.slotY = new int[4];
        this.weaponsOwned = new boolean[6];
        this.weaponAmmo = new int[6];
        this.missionStats = new int[7];
        this.missionData = new int[10][];
        this.missionRewards = new int[10];
        this.headers = new byte[3][4];
        this.masks = new byte[3][];
        this.colTable = new byte[3][];
        this.itemTypes = new byte[5];
        this.itemCounts = new byte[5];
        this.itemPrices = new int[5];
        this.shopOpen = false;
        this.shopUnits = new Unit[5];
        this.activeEffects = new Effect[2];
        this.queuedEffects = new Effect[4];
        this.saveBuffer = new byte[16];
        this.panels = new Panel[2];
        this.fogGrid = new byte[8800];
        this.statusValues = new int[20];
        new StringBuffer("");
        String[] keyLetters = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        // The static reference always points to the most recently constructed canvas.
        lastInstance = this;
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
    private void startTrack(int track_id)
    {
        // A sound level of zero means tracks are neither loaded nor played.
        if (this.soundLevel != 0) {
            MidiPlayer.loadTrack(track_id);
            MidiPlayer.playTrack(track_id);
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
    static int angleDiff(int var0, int var1)
    {
        int diff;
        if ((diff = var0 - var1) > 180) {
            diff = 360 - diff;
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

    static int signOf(int var0)
    {
        if (var0 == 0) {
            return 0;
        } else {
            return var0 < 0 ? -1 : 1;
        }
    }

    static int absInt(int var0)
    {
        return var0 < 0 ? -var0 : var0;
    }

    static int maxInt(int var0, int var1)
    {
        return var0 > var1 ? var0 : var1;
    }

    static int minInt(int var0, int var1)
    {
        return var0 < var1 ? var0 : var1;
    }

    static int clampInt(int var0, int var1, int var2)
    {
        return var0 < var1 ? var1 : (var0 > var2 ? var2 : var0);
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
        long var3 = 0L;
        if (angle < 0) {
            angle += 360;
        }

        // Each quadrant is folded back onto the 0..90 table. Quadrant 1 mirrors around 90,
        // quadrant 2 negates, and quadrant 3 mirrors and negates. Angle 90 lands in quadrant 1 as
        // sinTable[90], which is why the table holds 91 entries.
        switch (angle / 90) {
            case 0:
                var3 = (long) this.sinTable[angle];
                break;
            case 1:
                var3 = (long) this.sinTable[180 - angle];
                break;
            case 2:
                var3 = (long) (-this.sinTable[angle - 180]);
                break;
            case 3:
                var3 = (long) (-this.sinTable[360 - angle]);
                break;
            default:
                break;
        }

        // The table is 16.16, so multiplying by scale and shifting by 16 yields scale * sin. For
        // example, sinScaled(30, 100) is about 32768 * 100 >> 16 = 50.
        return (int) (var3 * (long) scale >> 16);
    }

    final int randomBelow(int bound)
    {
        // A bound of zero throws ArithmeticException from the remainder.
        return absInt(Rng.next()) % bound;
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

    /**
     * Returns the opposite direction bit.
     */
    static int oppositeDir(int var0)
    {
        switch (var0) {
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
    static int turnLeft(int var0)
    {
        switch (var0) {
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
    static int turnRight(int var0)
    {
        switch (var0) {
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

    final long polarVector(int var1, int var2)
    {
        // The sine component is negated, so a 90 degree angle points toward negative y, consistent
        // with dirY where up is negative.
        return packLong(this.cosScaled(var1, var2), -this.sinScaled(var1, var2));
    }

    static int hiInt(long var0)
    {
        return (int) (var0 >> 32);
    }

    static int loInt(long var0)
    {
        return (int) var0;
    }

    static long addFixed(long var0, long var2)
    {
        // Each half is added separately and wraps within 32 bits, so a carry out of the low half
        // never reaches the high half.
        return (long) (hiInt(var0) + hiInt(var2)) << 32 | (loInt(var0) + loInt(var2)) & 0xffffffffL;
    }

    static long subFixed(long var0, long var2)
    {
        return (long) (hiInt(var0) - hiInt(var2)) << 32 | (loInt(var0) - loInt(var2)) & 0xffffffffL;
    }

    static long scaleBy(long var0, int var2)
    {
        // The per-half products are plain int multiplications and wrap on overflow.
        return (long) (hiInt(var0) * var2) << 32 | (loInt(var0) * var2) & 0xffffffffL;
    }

    final long mulFixed(long var1, int var3)
    {
        int hi = fixedMul(hiInt(var1), var3);
        return packLong(hi, fixedMul(loInt(var1), var3));
    }

    static long divScalar(long var0, int var2)
    {
        // Integer division truncates toward zero in each half. A divisor of zero throws
        // ArithmeticException.
        return (long) (hiInt(var0) / var2) << 32 | (loInt(var0) / var2) & 0xffffffffL;
    }

    final long divFixed(long var1, int var3)
    {
        int hi = fixedDiv(hiInt(var1), var3);
        return packLong(hi, fixedDiv(loInt(var1), var3));
    }

    static long negateFixed(long var0)
    {
        // This negates both halves at once. ~v inverts each half, and adding 1 to the low half
        // completes its two's complement. When the low half is 0, that +1 carries into the high
        // half on its own. Otherwise 1 << 32 is added explicitly to finish the high half. For
        // example, (3, 0) becomes (-3, 0), and (3, 5) becomes (-3, -5).
        return ~var0 + (1L << (loInt(var0) == 0 ? 0 : 32) | 1L);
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

    final long rotateVec(long var1, int var3)
    {
        int var4 = hiInt(var1);
        int var5 = loInt(var1);
        // This is the standard 2D rotation (x cos a - y sin a, y cos a + x sin a), with each trig
        // value scaled directly by the component instead of multiplied afterwards.
        return packLong(this.cosScaled(var3, var4) - this.sinScaled(var3, var5), this.cosScaled(var3, var5) + this.sinScaled(var3, var4));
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
        // to findBreakIndex never exceeds 1.0. The angle is then built outward from the nearest
        // axis.
        if (x > 0) {
            if (y > 0) {
                return (ax > ay)
                        ? findBreakIndex(fixedDiv(ay, ax))
                        : 90 - findBreakIndex(fixedDiv(ax, ay));
            } else {
                return (ax > ay)
                        ? 360 - findBreakIndex(fixedDiv(ay, ax))
                        : 270 + findBreakIndex(fixedDiv(ax, ay));
            }
        } else {
            if (y > 0) {
                return (ax > ay)
                        ? 180 - findBreakIndex(fixedDiv(ay, ax))
                        : 90 + findBreakIndex(fixedDiv(ax, ay));
            } else {
                return (ax > ay)
                        ? 180 + findBreakIndex(fixedDiv(ay, ax))
                        : 270 - findBreakIndex(fixedDiv(ax, ay));
            }
        }
    }
}
