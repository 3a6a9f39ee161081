/*
 * Tests the splash canvas's sound question. The menu flag is forced on by reflection. A left soft
 * key or a tap in the bottom-left corner turns sound on, and a right soft key or a bottom-right
 * tap turns it off. Either choice must close the menu and start the animation. openMenu rebuilds
 * the canvas and resets the static flags, so each test and each loop pass starts with the menu
 * open and sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import app.splash.SplashCanvas;

public class SplashCanvasTest {
	private SplashCanvas splash;

	@Before
	public void openMenu() throws Exception {
		Emulator.start(null);
		// The 240 x 320 size sets the tap targets: y 310 lies near the bottom edge, and x 10 and
		// 230 lie near the left and right edges.
		splash = new SplashCanvas(new Thread(), 240, 320, false, "/logo.png", 4);
		setFlag("menuActive", true);
		SplashCanvas.soundOn = false;
	}

	/**
	 * Only static fields work here, because setBoolean gets a null receiver.
	 */
	private static void setFlag(String name, boolean value) throws Exception {
		Field field = SplashCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setBoolean(null, value);
	}

	private static boolean flag(String name) throws Exception {
		Field field = SplashCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getBoolean(null);
	}

	private void assertChoice(boolean soundOn) throws Exception {
		assertEquals(soundOn, SplashCanvas.soundOn);
		assertFalse("menu closed", flag("menuActive"));
		assertTrue("animation next", flag("animating"));
	}

	@Test
	public void leftSoftKeysTurnSoundOn() throws Exception {
		// These three codes must all act as the left soft key.
		int[] keys = { -6, -21, 21 };
		for (int i = 0; i < keys.length; i++) {
			openMenu();
			splash.keyPressed(keys[i]);
			assertChoice(true);
		}
	}

	@Test
	public void rightSoftKeysTurnSoundOff() throws Exception {
		int[] keys = { -7, -22, 22 };
		for (int i = 0; i < keys.length; i++) {
			openMenu();
			// Sound starts on, so that turning it off can be seen.
			SplashCanvas.soundOn = true;
			splash.keyPressed(keys[i]);
			assertChoice(false);
		}
	}

	@Test
	public void tapsInTheBottomCornersChoose() throws Exception {
		splash.pointerPressed(10, 310);
		assertChoice(true);
		openMenu();
		SplashCanvas.soundOn = true;
		splash.pointerPressed(230, 310);
		assertChoice(false);
	}

	@Test
	public void tapInTheMiddleOrAboveDoesNothing() throws Exception {
		// The middle of the bottom row and the left edge higher up must both leave the menu open
		// and the sound unchanged.
		splash.pointerPressed(120, 310);
		splash.pointerPressed(10, 100);
		assertTrue(flag("menuActive"));
		assertFalse(SplashCanvas.soundOn);
	}

	@Test
	public void keysAreIgnoredOnceTheMenuHasClosed() throws Exception {
		// The first key closes the menu, so the second must not turn sound back on.
		splash.keyPressed(-7);
		splash.keyPressed(-6);
		assertChoice(false);
	}
}
