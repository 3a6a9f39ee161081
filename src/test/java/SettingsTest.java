import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The settings list (screen 8) on the game's own /db, driven through its key handling. */
public class SettingsTest {
	private static final int LEFT_SOFT = -6;
	private static final int RIGHT_SOFT = -7;
	/**
	 * 0x10000000 marks a check row, and the low bit is the check.
	 */
	private static final int CHECKED = 0x10000001;
	private static final int UNCHECKED = 0x10000000;

	private GameCanvas2 game;

	@Before
	public void openTheSettings() throws Exception {
		// A first start takes the splash's sound answer, so it is set before booting for music and
		// sound to start checked.
		app.splash.SplashCanvas.soundOn = true; // the splash's answer, which a first start takes
		game = TestGame.firstStart();
		game.switchScreen(8, false);
	}

	@Test
	public void musicAndSoundRowsTurnTheirSettingBothWays() {
		assertEquals(CHECKED, game.getFlags(0));
		TestGame.press(game, Canvas.FIRE);
		assertEquals(UNCHECKED, game.getFlags(0));
		TestGame.press(game, Canvas.FIRE);
		assertEquals(CHECKED, game.getFlags(0));

		TestGame.press(game, Canvas.DOWN);
		TestGame.press(game, Canvas.FIRE);
		// The sound row asks on screen 15: 是 leaves it checked, 否 unchecks it.
		assertEquals(15, game.getScreenId());
		TestGame.press(game, LEFT_SOFT); // 是
		assertEquals(8, game.getScreenId());
		assertEquals(CHECKED, game.getFlags(1));
		TestGame.press(game, Canvas.FIRE);
		TestGame.press(game, RIGHT_SOFT); // 否
		assertEquals(UNCHECKED, game.getFlags(1));
		// The music row's low bit is cleared along with sound.
		assertEquals(0, game.getFlags(0) & 1); // sound off takes the music with it
	}

	@Test
	public void clearingTheRecordsAsksFirstThenSavesAndSaysSo() throws Exception {
		game.bestScores[3] = 500; // a mini-game best score
		game.hasSavedGame = true;
		// The third row clears the records, and asks on screen 64 first.
		TestGame.press(game, Canvas.DOWN);
		TestGame.press(game, Canvas.DOWN);
		TestGame.press(game, Canvas.FIRE);
		assertEquals(64, game.getScreenId());
		TestGame.press(game, RIGHT_SOFT); // 否
		assertEquals(8, game.getScreenId());
		assertEquals(500, game.bestScores[3]);

		TestGame.press(game, Canvas.FIRE);
		TestGame.press(game, LEFT_SOFT); // 是
		// Screen 63 reports that the cleared records were saved.
		TestGame.runUntil(game, 63);
		assertEquals(Integer.MIN_VALUE, game.bestScores[3]);
		TestGame.press(game, LEFT_SOFT); // 继续
		assertEquals(8, game.getScreenId());

		GameCanvas2 restarted = TestGame.create(); // the game after a restart
		restarted.hasSavedGame = true;
		restarted.loadGameData("gamedata");
		// The clearing saved no level, so loading overrides the true set above.
		assertFalse(restarted.hasSavedGame); // no saved level to continue
	}

	@Test
	public void backSavesTheSettingsForTheNextStart() throws Exception {
		TestGame.press(game, Canvas.FIRE); // music off
		TestGame.press(game, RIGHT_SOFT); // 返回
		// Back saves on the way to screen 9, and the left soft key leads on to screen 32.
		TestGame.runUntil(game, 9);
		TestGame.press(game, LEFT_SOFT);
		assertEquals(32, game.getScreenId());

		GameCanvas2 restarted = TestGame.create(); // the game after a restart
		restarted.loadGameData("gamedata");
		// Music off is stored as soundLevel 0.
		assertEquals(Integer.valueOf(0), TestGame.get(restarted, "soundLevel"));
	}
}
