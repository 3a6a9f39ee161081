import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/** City play on the game's own data: a delivery into its mini-game and back, a level's end, continue. */
public class CityPlayTest {
	private GameCanvas2 game;

	@Before
	public void newGameInTheCity() throws Exception {
		game = TestGame.firstStart();
		TestGame.newGameToTheCity(game);
	}

	/** The vehicle drives up to a customer of its kind, after the city's 2 s before a job can start: the job. */
	private Effects toACustomer() throws Exception {
		Effects customer = null;
		// Takes the last order whose kind, less 6, matches the vehicle's; if none matches,
		// customer stays null and the next lines fail.
		for (int i = 0; i < game.orderCount; i++)
			if (game.customers[i].kind - 6 == game.playerVehicle.kind)
				customer = game.customers[i];
		TestGame.frames(25);
		game.playerVehicle.updatePosition(customer.position);
		TestGame.runUntil(game, 7);
		return customer;
	}

	@Test(timeout = 60000)
	public void backOnAJobLeavesTheCustomerWaitingTwoSecondsOfCityTime() throws Exception {
		toACustomer();
		TestGame.frames(125); // the player reads the job for 2.5 s and more
		TestGame.press(game, -7); // 返回
		TestGame.frames(20);
		// Backing out of a job returns to the city screen 5.
		assertEquals(5, game.getScreenId());
		TestGame.runUntil(game, 7); // offered again
	}

	@Test(timeout = 60000)
	public void aDeliveryPlaysItsMiniGameAndPaysIntoTheMoney() throws Exception {
		Effects customer = toACustomer();
		assertTrue(game.fromDelivery);
		TestGame.press(game, -6); // 开始
		TestGame.runUntil(game, 68); // 准备, 预备, 开始!
		TestGame.runUntil(game, 69);
		game.roundScore = 120; // what the round has earned so far
		// A round length equal to the current tick ends the round on the next frame.
		game.roundLength = game.roundTick; // the round's time is up
		TestGame.runUntil(game, 29); // the accounts
		// With no earlier money in this level, the round's 120 is paid in one to one.
		assertEquals(120, game.levelMoney);
		TestGame.press(game, -6); // 继续
		assertEquals(5, game.getScreenId());
		// After the accounts, the vehicle is back in the customer's column.
		assertEquals(GameCanvas2.hiInt(customer.position), GameCanvas2.hiInt(game.playerVehicle.position));
	}

	@Test(timeout = 60000)
	public void aWonLevelIsSavedAndContinuesAtTheNextLevelAfterARestart() throws Exception {
		game.levelMoney = game.getMoneyGoal(0); // the goal reached
		// A start 3835 ticks back leaves the level just short of its time, so it ends during the
		// wait below.
		game.levelStartTick = game.cityTick - 3835; // and the level's time nearly up
		TestGame.runUntil(game, 19);
		TestGame.runUntil(game, 23); // 成功!
		TestGame.press(game, -6); // 继续
		TestGame.runUntil(game, 27); // saved; the menu after a won level
		assertEquals(1, game.mission);

		// The record store lives in the emulator's memory, so the save outlives this game object.
		game = TestGame.boot(); // the program restarted
		TestGame.press(game, javax.microedition.lcdui.Canvas.FIRE); // 开始游戏
		TestGame.runUntil(game, 13);
		// Only with a save is the menu three rows long; a new game has two.
		assertEquals(3, game.getRowCount()); // 继续游戏 is offered
		TestGame.press(game, javax.microedition.lcdui.Canvas.DOWN);
		TestGame.press(game, javax.microedition.lcdui.Canvas.FIRE); // 重新开始 would lose the save: asked first
		assertEquals(14, game.getScreenId());
		TestGame.press(game, -7); // 否
		assertEquals(13, game.getScreenId());
		TestGame.press(game, javax.microedition.lcdui.Canvas.UP);
		TestGame.press(game, javax.microedition.lcdui.Canvas.FIRE); // 继续游戏
		TestGame.runUntil(game, 17); // the next level's card
		assertEquals(1, game.mission);
		// The money reached in level 0 was saved with the level.
		assertEquals(game.getMoneyGoal(0), game.moneyByLevel[0]);
	}

	@Test(timeout = 60000)
	public void aLostLevelIsPlayedAgainFromItsStart() throws Exception {
		long start = ((Hero) game.playerVehicle).position;
		// The third order makes three; the replay must bring the count back to the level's two.
		game.spawnUnit(false); // a third order came in
		// The vehicle drove five 49152-unit cells east of its start.
		game.playerVehicle.updatePosition(GameCanvas2.addFixed(start, GameCanvas2.packLong(5 * 49152, 0))); // the vehicle drove on
		game.levelStartTick = game.cityTick - 3835;
		TestGame.runUntil(game, 23); // 失败!
		TestGame.press(game, -6);
		TestGame.runUntil(game, 28);
		TestGame.press(game, -6); // 是
		TestGame.runUntil(game, 17); // the same level's card
		assertEquals(0, game.mission);
		assertEquals(2, game.orderCount); // its starting orders
		TestGame.runUntil(game, 18);
		TestGame.press(game, -6); // 继续: the briefing, with the level's customers placed again
		assertEquals(42, game.getScreenId());
		TestGame.press(game, -7); // 跳过
		TestGame.press(game, -6); // 继续: the worker's vehicle at its start
		TestGame.runUntil(game, 5);
		assertEquals(start, ((Hero) game.playerVehicle).position);
	}
}
