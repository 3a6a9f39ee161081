/*
 * Checks the soft keys bound on screen 1 as TestGame.enterScreenWithSoftKeys sets it up: their
 * labels from UiStrings, and the screen each key leads to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameCanvas2KeysTest {
	private GameCanvas2 game;

	@Before
	public void enterScreen1() {
		game = TestGame.create();
		TestGame.enterScreenWithSoftKeys(game);
	}

	@Test
	public void enteringAScreenBindsTheTriggersWhoseConditionHolds() {
		assertEquals(UiStrings.texts[4 + 3], game.getLeftSoftLabel());
		assertEquals(UiStrings.texts[5 + 3], game.getRightSoftLabel());
	}

	@Test
	public void softKeysAndFireRunTheirKeyTableActions() {
		// Three key codes that all act as the left soft key here, each leading to screen 2.
		// switchScreen(1, true) returns to screen 1 before the next key.
		int[] left = { -6, -21, 21 };
		for (int i = 0; i < left.length; i++) {
			game.onKeyPressed(left[i]);
			assertEquals("key " + left[i], 2, game.getScreenId());
			game.switchScreen(1, true);
		}
		game.onKeyPressed(-7);
		assertEquals(0, game.getScreenId());

		game.switchScreen(1, false);
		// FIRE is sent as the key code the screen maps it to, not as the game-action constant.
		game.onKeyPressed(game.screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		assertEquals(2, game.getScreenId());
	}
}
