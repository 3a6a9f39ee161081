import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Collisions: the circle test for the selector, the box test for flying units. */
public class ActorTest {
	private GameCanvas2 game;

	@Before
	public void newWorld() {
		game = TestGame.create();
		GameInit.cleanupObjects();
	}

	/**
	 * Spawns at a packed position and returns whatever entity then sits in that position's cell,
	 * the high half giving the column and the low half the row.
	 */
	private Hero dropAt(long position) {
		Actor.spawnAtCell(game, position);
		return game.entityAt(GameCanvas2.toCell(GameCanvas2.hiInt(position)), GameCanvas2.toCell(GameCanvas2.loInt(position)));
	}

	@Test
	public void selectorCollectsDropsWithinTheSumOfTheRadii() {
		Actor selector = Actor.spawnSelector(game);
		// radii 16384 (selector) and 14336 (drop): reach is 30720, exclusive
		Hero far = dropAt(GameCanvas2.addFixed(selector.position, GameCanvas2.packLong(30720, 0)));
		selector.collidesAt(selector.position);
		// Exactly 30720 apart, the drop stays, because the reach is exclusive.
		assertTrue(far.inWorld);

		// This drop is one unit inside the reach, on the other axis, so it is collected and counts
		// once.
		Hero near = dropAt(GameCanvas2.addFixed(selector.position, GameCanvas2.packLong(0, -30719)));
		int turns = game.bonusesCaught;
		selector.collidesAt(selector.position);
		assertFalse(near.inWorld);
		assertTrue(far.inWorld);
		assertEquals(turns + 1, game.bonusesCaught);
	}

	@Test
	public void anExpiredMarkerFreesItsCell() {
		game.miniGameType = 2; // the machine game, whose markers reserve a cell
		// The occupancy state is static, so it is reset to start from an empty grid.
		Actor.occupancy = 0;
		Actor marker = (Actor) dropAt(game.cellCenter(5, 5));
		marker.update();
		// The marker's reserved cell is the first with state 1; the loop assumes the update above
		// reserved one.
		int cell = 0;
		while (Actor.getCellState(cell) != 1)
			cell++;
		// Each phase is pushed past a full marker lifetime, and the marker is gone only after the
		// third.
		for (int phase = 1; phase <= 3; phase++) {
			game.roundTick += GameConstants.markerLifetime + 1;
			marker.update();
		}
		assertFalse(marker.inWorld);
		assertEquals(0, Actor.getCellState(cell));
	}

	@Test
	public void unitsDoNotOverlapTheirBoxes() {
		long first = game.cellCenter(5, 5);
		Actor.spawnAt(game, first, 0L, 0);
		// boxes are 25 px high (51200 units): half the summed heights apart is still an overlap
		Actor.spawnAt(game, GameCanvas2.addFixed(first, GameCanvas2.packLong(-49152, 51199)), 0L, 0);
		// 51199 units apart the boxes still overlap, so the second spawn is refused and cell (4,
		// 6) stays empty.
		assertNull(game.entityAt(4, 6));
		Actor.spawnAt(game, GameCanvas2.addFixed(first, GameCanvas2.packLong(-49152, 51200)), 0L, 0);
		assertTrue(game.entityAt(4, 6) != null);
	}
}
