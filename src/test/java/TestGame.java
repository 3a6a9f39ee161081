import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Builds a fresh game on MicroEmulator's headless device, and reaches its private state. */
final class TestGame {
	/**
	 * Holds only static helpers, so it has no instances.
	 */
	private TestGame() {
	}

	/** A new game object, the current GameCanvas2.instance, with its GameScreen and fonts. */
	static GameCanvas2 create() {
		Emulator.start(null);
		GameCanvas2 game = new GameCanvas2(null);
		game.screen = GameScreen.getInstance();
		GameInit.initFonts();
		return game;
	}

	/** The game's first start: no saved settings or game ("gamedata", "emmagf"), then boot. */
	static GameCanvas2 firstStart() throws Exception {
		String[] stores = { "gamedata", "emmagf" };
		for (int i = 0; i < stores.length; i++) {
			try {
				// The store may not exist yet, so any failure to delete it is ignored.
				javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception none) {
			}
		}
		return boot();
	}

	/**
	 * A new game on the game's own /db, started as the MIDlet does (GameThread) and booted
	 * through its loader (screen 0, worker 2) to the main menu.
	 */
	static GameCanvas2 boot() throws Exception {
		GameCanvas2 game = create();
		GameInit.loadDatabase();
		game.initTriggers();
		game.musicPlayer = new MidiPlayer(game.musicFiles, game.trackLengths);
		game.runState = 1; // running, with runUntil as its frame loop
		((ElapsedTimer) get(game, "gameClock")).resume();
		game.switchScreen(0, false);
		runUntil(game, 32);
		return game;
	}

	/** A key press and release through the game's key handling: a Canvas game action, or a key code (-6 left soft key, -7 right). */
	static void press(GameCanvas2 game, int key) {
		// Canvas game actions are positive and are turned into device key codes. Negative soft-key
		// codes are passed on unchanged.
		if (key > 0)
			key = game.screen.getKeyCode(key);
		game.onKeyPressed(key);
		game.onKeyReleased(key);
	}

	/** From the main menu, a new game through the level card, the briefing and the worker pick into the city. */
	static void newGameToTheCity(GameCanvas2 game) throws Exception {
		press(game, javax.microedition.lcdui.Canvas.FIRE); // 开始游戏
		runUntil(game, 13);
		press(game, javax.microedition.lcdui.Canvas.FIRE); // 重新开始
		runUntil(game, 18);
		press(game, -6); // 继续
		press(game, -7); // 跳过
		press(game, -6); // 继续
		runUntil(game, 5);
	}

	/** Paints frames on a 240 x 320 image as the frame loop does (tick, paint, stored key) until the screen is reached, 20 s at most. */
	static void runUntil(GameCanvas2 game, int screen) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (game.getScreenId() != screen) {
			// Fails after 20 s and names the screen the game is stuck on.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + screen + " not reached, on " + game.getScreenId());
			frames(1);
		}
	}

	/** Paints the given number of frames, 20 ms apart. */
	static void frames(int count) throws Exception {
		// One off-screen image is created on first use and shared by all later frames.
		if (frame == null)
			frame = javax.microedition.lcdui.Image.createImage(240, 320);
		for (int i = 0; i < count; i++) {
			// Frames are painted through GameEngine.instance, not through the game passed to
			// runUntil.
			GameEngine.instance.paintScreen(frame.getGraphics(), 240, 320);
			Thread.sleep(20);
		}
	}

	private static javax.microedition.lcdui.Image frame;

	/** A new game with an empty world, its view at the top-left corner of the map. */
	static GameCanvas2 createWorld() {
		GameCanvas2 game = create();
		GameInit.cleanupObjects();
		game.moveCursor(0L);
		game.updateViewport();
		return game;
	}

	/**
	 * Minimal screen tables: screen 1 has triggers 4 (left soft key, goes to screen 2), 5 (right
	 * soft key, goes back) and 6 (left soft key, condition false); key -8 (FIRE) goes to screen 2.
	 * The game is then on screen 1, entered from screen 0.
	 */
	static void enterScreenWithSoftKeys(GameCanvas2 game) {
		game.tableColumns = new int[] { 3, 1, 1, 1, 2 };
		game.tables = new int[][] { new int[3 * 3], { 0, 0, 0, 0, 0, 1, 0 }, {}, {},
				{ 1 | 4 << 16, 2 << 16 | 13, 1 | 5 << 16, -4 << 16 | 13, 1 | 6 << 16, 2 << 16 | 12,
						1 | -8 << 16, 2 << 16 } };
		// Bits 4, 5 and 6 give 112, which enables triggers 4 to 6 on screen 1.
		game.screenTriggers[1] = 1 << 4 | 1 << 5 | 1 << 6;
		game.switchScreen(1, false);
	}

	/** Writes a terrain value into the 110 x 80 occupancy grid. */
	static void setCell(GameCanvas2 game, int x, int y, int value) throws Exception {
		((byte[]) get(game, "packedGrid"))[y * 110 + x] = (byte) value;
	}

	static Object get(Object target, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass is
		// not found.
		return field(target.getClass(), name).get(target);
	}

	static Object getStatic(Class type, String name) throws Exception {
		return field(type, name).get(null);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	static void setStatic(Class type, String name, Object value) throws Exception {
		field(type, name).set(null, value);
	}

	static Object call(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		// Exceptions thrown by the method arrive wrapped in InvocationTargetException.
		return method.invoke(target);
	}

	private static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
