/*
 * Tests the text helpers: placeholder replacement in a StringBuffer, money formatting with the
 * separator from text 128's neighbour text 118 and the sign before the dollar, text 128 for
 * Integer.MIN_VALUE, and the first briefing text of each level. A fresh GameCanvas2 per test
 * supplies numberChars for formatCash.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TextBuilderTest {
	private GameCanvas2 game;

	@Before
	public void newGame() {
		game = new GameCanvas2(null);
	}

	private static String fill(String template, int index, String value) {
		StringBuffer buffer = new StringBuffer(template);
		TextBuilder.replacePlaceholder(buffer, index, value);
		return buffer.toString();
	}

	@Test
	public void everyPlaceholderWithTheNumberIsReplaced() {
		assertEquals("a7b{2}c7", fill("a{1}b{2}c{1}", 1, "7"));
		assertEquals("x!y", fill("x{12}y", 12, "!"));
		// A placeholder without its closing brace is left as it is.
		assertEquals("x{1", fill("x{1", 1, "!"));
	}

	/**
	 * The timeout catches a replacement that scans its own inserted text again and so never ends.
	 */
	@Test(timeout = 2000)
	public void insertedValueIsNotScannedAgain() {
		assertEquals("[{0}]-[{0}]", fill("{0}-{0}", 0, "[{0}]"));
		assertEquals("", fill("{3}{3}", 3, ""));
	}

	@Test
	public void moneyHasSeparatorsFromText118AndASign() {
		char sep = GameCanvas2.textAt(118).charAt(0);
		assertEquals("$0", TextBuilder.formatMoney(0));
		assertEquals("$999", TextBuilder.formatMoney(999));
		assertEquals("$1" + sep + "000", TextBuilder.formatMoney(1000));
		assertEquals("-$1" + sep + "234" + sep + "567", TextBuilder.formatMoney(-1234567));
		// formatCash fills numberChars backwards, ending before index 11, and returns the first
		// index: "+$5" spans indices 8 to 10.
		int start = game.formatCash(5, game.numberChars, true);
		assertEquals("+$5", String.valueOf(game.numberChars, start, 11 - start));
	}

	@Test
	public void noValueShowsText128() {
		assertEquals(GameCanvas2.textAt(128), TextBuilder.formatMoney(Integer.MIN_VALUE));
	}

	@Test
	public void levelNamesStartAtTheirBase() {
		// Levels 8 and 9 share base 207.
		int[] bases = { 153, 163, 169, 175, 179, 184, 191, 196, 207, 207 };
		for (int level = 0; level < bases.length; level++)
			assertEquals("level " + level, bases[level], TextBuilder.briefingBase(level));
	}
}
