/*
 * Checks ScrollingText's word wrapping and paging against the game's font metrics. The lines of
 * each page are read from the private statics lineStart, lineCount and lineLengths. Each line must
 * fit the box width and end on a blank. Stepping through all the pages must show the whole text
 * once, in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScrollingTextTest {

	private static int staticInt(String name) throws Exception {
		return ((Integer) TestGame.getStatic(ScrollingText.class, name)).intValue();
	}

	@Test
	public void keyPagesThroughTheWholeTextInWrappedLines() throws Exception {
		GameCanvas2 game = TestGame.create();
		String text = "The quick brown fox jumps over the lazy dog while seven tired cats watch from"
				+ " a sunny windowsill and count slowly to twenty before they fall asleep again ";
		int lineWidth = 100;
		int lineHeight = game.getFontHeight(1);
		// init's size packs the width into the upper 16 bits and the height into the lower ones:
		// 100 px, and 3 * lineHeight + 1, which holds three lines but not four.
		ScrollingText box = new ScrollingText(0);
		// text box 100 px wide and three lines high, plain font, paged by key 12
		box.init((long) lineWidth << 16 | 3 * lineHeight + 1, 1, 0, 12);
		box.setText(text);

		short[] widths = (short[]) TestGame.getStatic(ScrollingText.class, "lineLengths");
		StringBuffer shown = new StringBuffer();
		int pages = 0;
		while (true) {
			pages++;
			int first = staticInt("lineStart");
			int count = staticInt("lineCount");
			for (int line = first; line < first + count; line++) {
				// Each line is cut from where the previous one ended, so any character dropped or
				// repeated fails the final equality.
				String s = text.substring(shown.length(), shown.length() + widths[line]);
				assertTrue(s, game.stringWidth(1, s.trim()) <= lineWidth);
				assertTrue("breaks after a word: " + s, s.endsWith(" "));
				shown.append(s);
			}
			// A page key of -128 marks the last page. Until then the key is 12 and every page
			// holds three lines.
			if (box.getPageKey() == -128)
				break;
			assertEquals(12, box.getPageKey());
			assertEquals(3, count);
			box.step();
		}
		assertEquals(text, shown.toString());
		assertTrue("pages " + pages, pages > 2);
	}

	@Test
	public void aLineThatRunsOutOnBlanksTakesThemButNotTheNextWord() {
		GameCanvas2 game = TestGame.create();
		// 'ab' plus 1 px has no room for 'cd', so the line is 'ab' with its three blanks, 5
		// characters, ending where 'cd' begins.
		assertEquals(5, game.measureLine(1, game.stringWidth(1, "ab") + 1, "ab   cd", 0));
	}
}
