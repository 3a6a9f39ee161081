/*
 * Places pooled effects at cell centres with Effects.dispatch and a lifetime of 1. It reads the
 * world list from getFirstEntity along next, and the grid through entityAt and cellKind. A cell
 * reports the last entity placed on it, over the terrain kind that TestGame.setCell wrote. Moving
 * or removing that entity uncovers what lies below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The world list and occupancy grid, through the game's pooled effects and mini-game actors. */
public class HeroTest {
	private GameCanvas2 game;

	@Before
	public void newWorld() {
		game = TestGame.createWorld();
	}

	private Effects spawn(int kind, int x, int y) {
		Effects.dispatch(kind, 0, 0L, game.cellCenter(x, y), 1, 0);
		// dispatch fills the next pool slot, so the new effect sits at unitTotal - 1.
		return game.units[game.unitTotal - 1];
	}

	@Test
	public void worldListIsOrderedByPriority() {
		spawn(44, 1, 1);
		spawn(51, 2, 1);
		spawn(6, 3, 1);
		spawn(42, 4, 1);
		spawn(51, 5, 1);
		// Spawned as 44, 51, 6, 42, 51. The list runs by kind, not by the order of spawning.
		int[] kinds = { 51, 51, 42, 6, 44 };
		Hero h = game.getFirstEntity();
		for (int i = 0; i < kinds.length; i++, h = h.next)
			assertEquals("entry " + i, kinds[i], h.kind);
		assertNull(h);
	}

	@Test
	public void gridKeepsStackedEntitiesAndTheTerrainBelow() throws Exception {
		TestGame.setCell(game, 3, 4, 47);
		Effects bottom = spawn(51, 3, 4);
		Effects top = spawn(51, 3, 4);
		assertSame(top, game.entityAt(3, 4));
		assertEquals(47, game.cellKind(3, 4));

		// bottom stays in the world while hidden under top. Moving it leaves top on (3,4) and
		// carries no terrain kind to (5,4).
		bottom.updatePosition(game.cellCenter(5, 4));
		assertSame(top, game.entityAt(3, 4));
		assertSame(bottom, game.entityAt(5, 4));
		assertEquals(0, game.cellKind(5, 4));

		top.removeFromWorld();
		// With both entities gone from (3,4), the terrain kind 47 is still there.
		assertNull(game.entityAt(3, 4));
		assertEquals(47, game.cellKind(3, 4));
		assertFalse(top.inWorld);
	}

	@Test
	public void effectsOutsideTheViewAndItsMarginAreRemoved() {
		// the view at the map origin covers columns 0-9 and rows 0-13; the margin is one cell
		Effects edge = spawn(51, 10, 14);
		// (11,5) lies two columns past the view and (4,15) two rows below it. Both are beyond the
		// one-cell margin that keeps (10,14).
		Effects outside = spawn(51, 11, 5);
		Effects below = spawn(51, 4, 15);
		Effects kept = spawn(6, 12, 5);
		edge.tick();
		outside.tick();
		below.tick();
		kept.tick();
		assertTrue(edge.inWorld);
		assertFalse(outside.inWorld);
		assertFalse(below.inWorld);
		assertTrue("kinds 0-8 and 69 stay", kept.inWorld);
	}
}
