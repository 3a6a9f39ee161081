import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A new game from the main menu into the city, on the game's own /db, /levels and sprites. */
public class NewGameTest {
	private GameCanvas2 game;

	@Before
	public void mainMenuWithoutASave() throws Exception {
		game = TestGame.firstStart();
	}

	@Test(timeout = 60000)
	public void newGamePassesTheBriefingAndTheWorkerPickIntoTheCityWhereTheVehicleDrives() throws Exception {
		TestGame.press(game, Canvas.FIRE); // 开始游戏
		TestGame.runUntil(game, 13);
		// Without a save the menu has two rows; with one, it has three.
		assertEquals(2, game.getRowCount()); // no saved game: 重新开始, 新手教学
		TestGame.press(game, Canvas.FIRE); // 重新开始
		TestGame.runUntil(game, 17); // the level card
		TestGame.runUntil(game, 18); // the task
		TestGame.press(game, -6); // 继续
		assertEquals(42, game.getScreenId());
		TestGame.press(game, -7); // 跳过
		assertEquals(4, game.getScreenId());
		TestGame.press(game, -6); // 继续: the worker's vehicle
		assertEquals(5, game.getScreenId());
		// Two frames let the city run before the starting position is taken.
		TestGame.frames(2);

		long start = game.playerVehicle.position;
		int view = game.viewLeft;
		// Pressed and never released, the key drives the vehicle through all 40 frames.
		game.onKeyPressed(game.screen.getKeyCode(Canvas.UP)); // held: forward, east as placed
		TestGame.frames(40);
		assertTrue("the vehicle moved", GameCanvas2.hiInt(game.playerVehicle.position) > GameCanvas2.hiInt(start));
		assertTrue("the view followed", game.viewLeft > view);
	}
}
