/*
 * Maps taps to soft keys on screen 1. A tap in the bottom-left corner acts as the left soft key
 * and leads to screen 2, and the bottom-right corner acts as the right one and leads to screen 0.
 * Taps elsewhere leave screen 1 in place.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameScreenTest {
	private GameCanvas2 game;
	private GameScreen screen;

	@Before
	public void enterScreen1() {
		game = TestGame.create();
		screen = game.screen;
		TestGame.enterScreenWithSoftKeys(game);
	}

	@Test
	public void tapsInTheBottomCornersAreSoftKeys() {
		screen.pointerPressed(5, 319);
		assertEquals(2, game.getScreenId());
		game.switchScreen(1, true);
		screen.pointerPressed(235, 300);
		assertEquals(0, game.getScreenId());
	}

	@Test
	public void tapsInTheMiddleOrAboveAreIgnored() {
		screen.pointerPressed(60, 310);
		screen.pointerPressed(180, 310);
		// y 296 at the left edge is ignored, while y 300 counted on the right, so the soft-key
		// band begins between 297 and 300.
		screen.pointerPressed(5, 296);
		screen.pointerPressed(235, 200);
		assertEquals(1, game.getScreenId());
	}
}
