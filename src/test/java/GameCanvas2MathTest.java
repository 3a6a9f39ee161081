/*
 * Pins down GameCanvas2's fixed-point helpers. A long holds two signed ints, one per half, and add
 * and subtract keep the halves apart. Angles are degrees wrapped into one turn. Sine and cosine
 * are scaled ints within 2 of the true value, and withinRadius is a strict distance test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameCanvas2MathTest {

	@Test
	public void packedHalvesStayApart() {
		long p = GameCanvas2.packLong(-3, -5);
		assertEquals(-3, GameCanvas2.hiInt(p));
		assertEquals(-5, GameCanvas2.loInt(p));

		// a carry or borrow in the low half must not reach the high half
		long sum = GameCanvas2.addFixed(GameCanvas2.packLong(7, -1), GameCanvas2.packLong(2, 1));
		// The high half gives 7 + 2 = 9 and the low half -1 + 1 = 0. A plain long addition of
		// these values would carry out of the low half into the high one.
		assertEquals(GameCanvas2.packLong(9, 0), sum);
		long diff = GameCanvas2.subFixed(GameCanvas2.packLong(7, 0), GameCanvas2.packLong(2, 1));
		// In the low half 0 - 1 gives -1, which must not borrow from the high half's 7 - 2 = 5.
		assertEquals(GameCanvas2.packLong(5, -1), diff);
	}

	@Test
	public void anglesWrapIntoOneTurn() {
		assertEquals(20, GameCanvas2.addAngle(350, 30));
		assertEquals(330, GameCanvas2.addAngle(-30, 0));
		assertEquals(0, GameCanvas2.addAngle(360, 0));
		// -750 wraps by more than two turns: 0 - 750 + 1080 = 330.
		assertEquals(330, GameCanvas2.addAngle(0, -750));
		// The first angle minus the second, taken the short way round: 350 - 10 = 340, given as
		// -20.
		assertEquals(-20, GameCanvas2.angleDiff(350, 10));
		assertEquals(20, GameCanvas2.angleDiff(10, 350));
	}

	@Test
	public void sineAndCosineFollowTheQuadrants() {
		GameCanvas2 game = new GameCanvas2(null);
		int[] angles = { 0, 30, 90, 150, 180, 210, 270, 330, -90, 390 };
		for (int i = 0; i < angles.length; i++) {
			double rad = Math.toRadians(angles[i]);
			assertEquals("sin " + angles[i], Math.sin(rad) * 1000, game.sinScaled(angles[i], 1000), 2);
			assertEquals("cos " + angles[i], Math.cos(rad) * 1000, game.cosScaled(angles[i], 1000), 2);
		}
	}

	@Test
	public void withinRadiusIsStrictAndDoesNotOverflow() {
		GameCanvas2 game = new GameCanvas2(null);
		// 3² + 3² = 18 is under 25 and inside. 3² + 4² = 25 is not, so the bound is exclusive.
		assertTrue(game.withinRadius(GameCanvas2.packLong(3, -3), 5));
		assertFalse(game.withinRadius(GameCanvas2.packLong(3, -4), 5));
		// 49152-unit cells: squares of such coordinates exceed the int range
		assertTrue(game.withinRadius(GameCanvas2.packLong(60000, 80000), 100001));
		assertFalse(game.withinRadius(GameCanvas2.packLong(60000, 80000), 100000));
	}
}
