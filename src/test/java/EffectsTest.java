/*
 * Checks the pool of effects in game.units. Effects.dispatch fills the next free slot.
 * tickEntities removes expired effects and moves later ones down into their slots. A full pool of
 * 64 either drops a new minor effect or hands a slot over to a major one. The fifth argument of
 * dispatch acts as a lifetime here: 5 runs out within the 30 ms the clock is advanced, while
 * 100000 does not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EffectsTest {
	private GameCanvas2 game;

	@Before
	public void newWorld() {
		game = TestGame.createWorld();
	}

	/**
	 * Moves time forward by really sleeping while both clocks run. The game clock is a private
	 * field, so it is reached by name through TestGame.get. It ticks before the level clock
	 * updates.
	 */
	private void advanceClock(int ms) throws Exception {
		ElapsedTimer root = (ElapsedTimer) TestGame.get(game, "gameClock");
		root.resume();
		game.levelClock.resume();
		Thread.sleep(ms);
		game.tickClock();
		game.levelClock.updateElapsed();
	}

	@Test
	public void expiredEffectLeavesAndFreesItsSlot() throws Exception {
		Effects.dispatch(45, 0, 0L, game.cellCenter(2, 2), 5, 0);
		Effects.dispatch(45, 0, 0L, game.cellCenter(3, 2), 100000, 0);
		Effects shortLived = game.units[0];
		Effects longLived = game.units[1];
		advanceClock(30);
		TestGame.call(game, "tickEntities");
		assertFalse(shortLived.inWorld);
		assertTrue(longLived.inWorld);
		assertEquals(1, game.unitTotal);
		assertSame(longLived, game.units[0]);

		// The new effect lands in slot 1, which the expired effect left. It is the same object
		// placed again, so freed slots keep their objects for reuse.
		Effects.dispatch(42, 0, 0L, game.cellCenter(4, 2), 0, 0);
		assertSame(shortLived, game.units[1]);
		assertTrue(shortLived.inWorld);
		assertEquals(2, game.unitTotal);
	}

	@Test
	public void fullPoolDropsMinorEffectsAndRecyclesForMajorOnes() {
		// Sixty-three effects of kind 51 and one of kind 69 fill all 64 slots. i % 8 and i / 8
		// spread them over an 8x8 block of cells starting at (1,1).
		for (int i = 0; i < 64; i++)
			Effects.dispatch(i < 63 ? 51 : 69, 0, 0L, game.cellCenter(1 + i % 8, 1 + i / 8), 0, 0);
		Effects minor = game.units[62];
		int entities = Hero.instanceCount;
		// With the pool full, kind 46 creates no entity and leaves slot 62 with its kind 51.
		Effects.dispatch(46, 0, 0L, game.cellCenter(9, 9), 0, 0);
		assertEquals(entities, Hero.instanceCount);
		assertEquals(51, minor.kind);

		// Kind 42 instead takes over slot 62, the last kind-51 effect, and leaves the kind-69
		// effect in slot 63.
		Effects.dispatch(42, 0, 0L, game.cellCenter(9, 9), 0, 0);
		assertEquals(64, game.unitTotal);
		assertEquals(entities, Hero.instanceCount);
		assertEquals(69, game.units[63].kind);
		assertEquals(42, minor.kind);
		assertSame(minor, game.entityAt(9, 9));
		// the recycled effect moved past the others in the priority order
		Hero h = game.getFirstEntity();
		while (h.next != null)
			h = h.next;
		assertSame(minor, h);
	}
}
