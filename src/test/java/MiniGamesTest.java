import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The six mini-games from the list (screen 48) on the game's own tables and sprites: each starts
 * through its rules and its round banner, its piece answers the keys its code reads, and the
 * round ends by its score against the target.
 */
public class MiniGamesTest {
	/**
	 * One game is booted for the whole class, so each test starts where the previous one left it.
	 */
	private static GameCanvas2 game;

	@BeforeClass
	public static void mainMenu() throws Exception {
		game = TestGame.firstStart();
	}

	/** From the list: the game's row, 选择, its rules, 确定, the loading screen, the banner, play. */
	private static void play(int type) throws Exception {
		game.switchScreen(48, false);
		// Steps down until the list's selected row is the type; a type missing from the list ends
		// only in the test's timeout.
		for (int row = TextBuilder.miniGameRow; row != type; row = TextBuilder.miniGameRow)
			TestGame.press(game, Canvas.DOWN);
		TestGame.press(game, Canvas.FIRE);
		// Screen 45 shows the game's rules.
		assertEquals(45, game.getScreenId());
		TestGame.press(game, Canvas.FIRE);
		// 71 is the round's banner; 69 is play.
		TestGame.runUntil(game, 71);
		TestGame.runUntil(game, 69);
		assertEquals(type, game.miniGameType);
	}

	/** Ends the round with the given score: passed rounds go on to the next banner, the others to the result page. */
	private static void endRound(int score) throws Exception {
		game.roundScore = score;
		// A round length equal to the current tick ends the round on the next frame.
		game.roundLength = game.roundTick;
		TestGame.frames(1);
		// A score at the target passes, going to 72 and then the next banner; anything lower goes
		// to 70 and the result page 50.
		if (score >= game.passScore) {
			assertEquals(72, game.getScreenId());
			TestGame.runUntil(game, 71);
			// A pass from the first round moves roundLevel to 1.
			assertEquals(1, game.roundLevel);
		} else {
			assertEquals(70, game.getScreenId());
			TestGame.runUntil(game, 50);
		}
	}

	private static void hold(int action, int frames) throws Exception {
		// Keys go through the screen's key code for the game action, as the device maps them.
		int key = game.screen.getKeyCode(action);
		game.onKeyPressed(key);
		TestGame.frames(frames);
		game.onKeyReleased(key);
		// One more frame lets the release be handled before the test looks.
		TestGame.frames(1);
	}

	@Test(timeout = 60000)
	public void type0ThePlatformChangesLanes() throws Exception {
		play(0);
		long at = game.platform.position;
		hold(Canvas.LEFT, 1);
		assertTrue(GameCanvas2.hiInt(game.platform.position) < GameCanvas2.hiInt(at));
		endRound(game.passScore);
	}

	@Test(timeout = 60000)
	public void type1TheNozzleFollowsTheKeysAndQuitEndsTheRound() throws Exception {
		play(1);
		long at = game.routeStart;
		hold(Canvas.RIGHT, 5);
		assertTrue(GameCanvas2.hiInt(game.routeStart) > GameCanvas2.hiInt(at));
		TestGame.press(game, -6); // 退出: the round ends
		assertEquals(70, game.getScreenId());
		TestGame.runUntil(game, 50);
	}

	@Test(timeout = 60000)
	public void type2TheSelectorMovesOverTheCells() throws Exception {
		play(2);
		long at = game.selector.position;
		hold(Canvas.RIGHT, 1);
		TestGame.frames(10);
		assertTrue(GameCanvas2.hiInt(game.selector.position) > GameCanvas2.hiInt(at));
		endRound(game.passScore);
	}

	@Test(timeout = 60000)
	public void type3TheAimMovesFireShootsAndTheMenuPausesTheRound() throws Exception {
		play(3);
		Object row = TestGame.get(game, "aimRow"); // the aim's row
		hold(Canvas.DOWN, 1);
		assertFalse(row.equals(TestGame.get(game, "aimRow")));
		hold(Canvas.FIRE, 1);
		// A recoil above 0 is the sign that a shot was fired.
		assertTrue("the shot's recoil", game.recoil > 0);
		TestGame.press(game, -7); // 菜单: the round pauses
		assertEquals(11, game.getScreenId());
		int tick = game.roundTick;
		TestGame.frames(5);
		assertEquals(tick, game.roundTick);
		TestGame.press(game, -6); // 继续
		assertEquals(69, game.getScreenId());
		TestGame.frames(5);
		assertTrue(game.roundTick > tick);
		// Five under the target fails the round.
		endRound(game.passScore - 5);
	}

	@Test(timeout = 60000)
	public void type4TheCatcherMovesAlongTheLanes() throws Exception {
		play(4);
		int lane = game.catcherLane;
		hold(Canvas.RIGHT, 1);
		assertEquals(lane + 1, game.catcherLane);
		endRound(game.passScore);
	}

	@Test(timeout = 60000)
	public void type5TheArrowSetsOffWhereAKeyPoints() throws Exception {
		play(5);
		TestGame.frames(20); // it takes no key in its first 15 ticks
		long at = game.arrowActor.position;
		hold(Canvas.UP, 1);
		TestGame.frames(5);
		assertTrue(GameCanvas2.loInt(game.arrowActor.position) < GameCanvas2.loInt(at));
		endRound(game.passScore - 5);
	}

	@Test(timeout = 60000)
	public void tenPassedRoundsClearTheGameAndTheBestScoreAndTheTickAreSaved() throws Exception {
		play(4);
		// Rounds count from 0, so 9 is the tenth.
		game.roundLevel = 9; // the last of the ten rounds
		int score = game.passScore + 50;
		game.roundScore = score;
		game.roundLength = game.roundTick;
		TestGame.runUntil(game, 72);
		TestGame.runUntil(game, 50); // the run is over: the result page
		TestGame.press(game, -7); // 返回
		assertEquals(48, game.getScreenId());
		// 0x40000001 on row 4 of the mini-game list marks the cleared game.
		assertEquals(0x40000001, game.getFlags(4)); // its tick
		game.saveGameData("gamedata"); // as quitting does

		GameCanvas2 restarted = TestGame.create();
		restarted.loadGameData("gamedata");
		// Flags are read against the current screen's rows, so the restarted game is put on the
		// list first.
		restarted.screenId = 48;
		assertEquals(score, restarted.bestScores[4]);
		assertEquals(0x40000001, restarted.getFlags(4));
		assertEquals(0, restarted.getFlags(3));
		GameCanvas2.instance = game; // the other tests go on with the booted game
	}
}
