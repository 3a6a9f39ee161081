/*
 * Tests how a roaming tower chooses its direction on road. Each test writes kind 47 into chosen
 * grid cells and treats unset cells as closed. It then respawns the tower at cell (5, 5) heading
 * right and runs one updateAiming step. The tower's pixel position then shows the way it took.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TowerTest {
	private GameCanvas2 game;
	private Tower tower;

	@Before
	public void newWorld() {
		game = TestGame.create();
		GameInit.createRoamers();
		tower = game.roamers[0];
		game.moveCursor(0L);
		game.updateViewport();
	}

	/** Opens the given cells as road (kind 47), starts the tower heading right on the first. */
	private void roamFrom(int[][] road) throws Exception {
		for (int i = 0; i < road.length; i++)
			TestGame.setCell(game, road[i][0], road[i][1], 47);
		tower.respawn(game.cellCenter(road[0][0], road[0][1]), 2, 2);
		tower.updateAiming();
	}

	private void assertMoved(int dx, int dy) {
		// One step moves 3000 units, so a move to the right from cell 5 reads as toCellCenter(5) +
		// 3000 on x.
		assertEquals(GameCanvas2.toCellCenter(5) + dx, tower.pixelX);
		assertEquals(GameCanvas2.toCellCenter(5) + dy, tower.pixelY);
	}

	@Test
	public void keepsItsWayWhileTheRoadAheadIsOpen() throws Exception {
		roamFrom(new int[][] { { 5, 5 }, { 6, 5 }, { 5, 4 } });
		assertMoved(3000, 0);
	}

	@Test
	public void turnsToTheOpenSideAtAWall() throws Exception {
		// which side is tried first is random: repeat so that both orders are taken
		roamFrom(new int[][] { { 5, 5 }, { 5, 4 }, { 4, 5 } });
		// Sixteen passes make it likely that both random orders are tried.
		for (int i = 0; i < 16; i++) {
			tower.respawn(game.cellCenter(5, 5), 2, 2);
			tower.updateAiming();
			assertMoved(0, -3000);
		}
		// Closing the upper cell and opening the lower one mirrors the case, so the turn must go
		// down.
		TestGame.setCell(game, 5, 4, 0);
		TestGame.setCell(game, 5, 6, 47);
		for (int i = 0; i < 16; i++) {
			tower.respawn(game.cellCenter(5, 5), 2, 2);
			tower.updateAiming();
			assertMoved(0, 3000);
		}
	}

	@Test
	public void turnsBackAtADeadEnd() throws Exception {
		// Only the cell behind is open, so the tower reverses to x - 3000.
		roamFrom(new int[][] { { 5, 5 }, { 4, 5 } });
		assertMoved(-3000, 0);
	}
}
