import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The start chain in MicroEmulator: __Entry, the splash's sound question, the loader and the main
 * menu (screen 32). MicroEmulator loads the MIDlet's classes in its own class loader, so the test
 * reaches the game's members through that loader.
 */
public class StartTest {
	/**
	 * MicroEmulator loads the game's classes in this loader, so the game's class names are
	 * resolved here rather than by the test's loader.
	 */
	private ClassLoader game;

	private MIDlet midlet;

	/** Starts __Entry in MicroEmulator, or takes the one an earlier test started; answers the splash. */
	private Object mainMenu() throws Exception {
		Common common = Emulator.start("__Entry");
		if (MIDletBridge.getCurrentMIDlet() == null) {
			// an earlier test set the device up without a MIDlet
			Field midletClass = Common.class.getDeclaredField("midletClassOrUrl");
			midletClass.setAccessible(true);
			midletClass.set(common, "__Entry");
			common.initMIDlet(true);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader();
		// One deadline covers both waits, so the splash and the main menu share 30 s.
		long end = System.currentTimeMillis() + 30000;
		Object splash;
		while ((splash = Display.getDisplay(midlet).getCurrent()) == null) {
			assertTrue("splash shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The sound question is answered only when the splash is the current screen.
		if (splash.getClass().getName().equals("app.splash.SplashCanvas"))
			call(splash, "keyPressed", -7); // right soft key: sound off

		Object canvas;
		// instance stays null until the game object exists, so it is checked before the screen id.
		while ((canvas = field("GameCanvas2", "instance")) == null || (Integer) call(canvas, "getScreenId") != 32) {
			assertTrue("main menu within 30 s", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		return canvas;
	}

	@Test(timeout = 60000)
	public void reachesTheMainMenu() throws Exception {
		Object canvas = mainMenu();
		String[] texts = (String[]) field("UiStrings", "texts");
		// Labels are stored three entries after their text number, so row 22 reads texts[25].
		int[] rows = { 22, 23, 35, 24, 27, 28 }; // 开始游戏 小游戏 更多游戏 帮助 关于 设置
		// The row count and labels are read together while holding the canvas's lock.
		synchronized (field(canvas, "lock")) {
			assertEquals(rows.length, call(canvas, "getRowCount"));
			for (int i = 0; i < rows.length; i++)
				assertEquals(texts[rows[i] + 3], call(canvas, "getLabel", i));
			assertEquals(texts[5 + 3], call(canvas, "getLeftSoftLabel")); // 选择
			assertEquals(texts[10 + 3], call(canvas, "getRightSoftLabel")); // 退出
			assertEquals(0, call(canvas, "getValue"));
		}

		// The key code for DOWN comes from the device, not from a fixed number.
		Canvas screen = (Canvas) call(game.loadClass("GameScreen"), "getInstance");
		int down = screen.getKeyCode(Canvas.DOWN);
		call(screen, "keyPressed", down);
		call(screen, "keyReleased", down);
		assertEquals(32, call(canvas, "getScreenId"));
		assertEquals(1, call(canvas, "getValue"));
	}

	@Test(timeout = 60000)
	public void thePausedGameComesBackPausedAndResumesOnContinue() throws Exception {
		Object canvas = mainMenu();
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		// This pauses the MIDlet through the emulator, as the system would.
		host.pauseApp();
		assertEquals(Boolean.TRUE, call(canvas, "isPaused"));
		int clock = (Integer) call(canvas, "getClockTime");
		// A running clock would move during this sleep, so an unchanged time after tickClock shows
		// it stayed stopped.
		Thread.sleep(300);
		host.startApp(); // back: the paused frame, the clock still stopped
		assertEquals(Boolean.TRUE, call(canvas, "isPaused"));
		assertEquals("the paused frame painted", Boolean.FALSE, field(canvas, "fullRedrawPending"));
		call(canvas, "tickClock");
		assertEquals(clock, call(canvas, "getClockTime"));

		Canvas screen = (Canvas) call(game.loadClass("GameScreen"), "getInstance");
		call(screen, "keyPressed", -6); // 继续
		call(screen, "keyReleased", -6);
		assertEquals(Boolean.FALSE, call(canvas, "isPaused"));
		// After resuming, the same wait must move the clock forward.
		Thread.sleep(300);
		call(canvas, "tickClock");
		assertTrue((Integer) call(canvas, "getClockTime") > clock);
		assertEquals(32, call(canvas, "getScreenId"));
	}

	private Object field(Object owner, String name) throws Exception {
		// A String owner is a class name loaded in the game's loader, and its static field is read
		// with a null receiver. This needs mainMenu to have set game first.
		Class type = owner instanceof String ? game.loadClass((String) owner) : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof String ? null : owner);
	}

	/** Calls a method of the game, static when target is a Class, with int arguments. */
	private static Object call(Object target, String name, int... args) throws Exception {
		// A Class target means a static method, so the handle stays unbound.
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = args[i];
		}
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// through a method handle: reflection's generated accessors do not load in MicroEmulator's class loader
		MethodHandle handle = MethodHandles.lookup().unreflect(method);
		if (!(target instanceof Class))
			handle = handle.bindTo(target);
		try {
			return handle.invokeWithArguments(values);
		} catch (Throwable t) {
			// invokeWithArguments declares Throwable, so it is wrapped to fit the throws clause.
			throw new Exception(t);
		}
	}
}
