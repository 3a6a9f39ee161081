/*
 * Lays out a text inside a box and shows it in one of three modes. Mode 1 scrolls by pixels, by
 * keys or over time. Mode 2 types each line out character by character. Any other mode moves by
 * lines or pages on up and down. Per-line character counts are cached in a 100-entry table that
 * layout fills as needed, and lineStart, charOffset and lineCount describe the visible window.
 * Most of this state is static, so all instances share one text and one position; init sets the
 * box and fonts, setText loads the text, then handleKey runs each tick and paint draws.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollingText {
	/**
	 * Packed box geometry: the width and height come from midShort and lowShort, and paint passes
	 * it to drawAtPacked.
	 */
	private long bounds;
	private int mode;
	private int boxWidth;
	private int boxHeight;
	private int bodyFont;
	private int headingFont;
	private boolean autoScroll = false;
	private int pageKey;
	private boolean finished = false;
	private boolean locked = false;
	private static String text;
	private static int lineStart;
	private static int lineCount;
	private static int charOffset;
	/**
	 * Characters per line counted from the start of the text; -1 means not yet measured.
	 */
	private static short lineLengths[] = new short[100];
	private static int lastTickTime;
	/**
	 * Mode 1 shift of the top line; -1 means flush with the top of the box.
	 */
	private static int pixelOffset;
	/**
	 * While above zero, scroll input changes this instead of pixelOffset, and paint adds it to the
	 * draw y.
	 */
	private static int holdTicks;
	/**
	 * revealedChars, revealLine, revealOffset and revealY track mode 2 typing: the count shown,
	 * the line, its first character and its y.
	 */
	private static int revealedChars;
	private static int revealLine;
	private static int revealOffset;
	private static int revealY;
	private static boolean moreBelow;
	/**
	 * When set, layout ends a page at a line holding a 'p' tag, and down moves by whole pages.
	 */
	boolean wordWrap = false;

	ScrollingText(final int mode) {
		this.mode = mode;
	}

	public final void paint(final Graphics gfx) {
		GameEngine.instance.drawAtPacked(bounds, 0, 0);
		// In mode 2, finished lines are drawn in full. The line being revealed is drawn with its
		// width set for a moment to revealedChars, then put back.
		if (mode == 2 && !atLineEnd()) {
			// Lines above the one being typed are repainted only when the engine asks for a full
			// redraw.
			if (GameEngine.instance.needsFullRedraw())
				GameCanvas2.instance.drawText(gfx, 0, 0, text, charOffset, lineLengths, lineStart, revealLine - lineStart, headingFont, bodyFont, Graphics.TOP | Graphics.LEFT);
			final short saved = lineLengths[revealLine];
			lineLengths[revealLine] = (short) revealedChars;
			GameCanvas2.instance.drawText(gfx, 0, revealY, text, revealOffset, lineLengths, revealLine, 1, headingFont, bodyFont, Graphics.TOP | Graphics.LEFT);
			lineLengths[revealLine] = saved;
		} else
			GameCanvas2.instance.drawText(gfx, 0, pixelOffset + holdTicks + 1, text, charOffset, lineLengths, lineStart, lineCount, headingFont, bodyFont, Graphics.TOP | Graphics.LEFT);
		GameEngine.instance.popTransform();
	}

	// Finishes revealing the current line, or moves on to the next page.
	public final void step() {
		if (!atLineEnd()) {
			for (int i = revealLine; i < lineStart + lineCount - 1; i++)
				revealOffset += lineLengths[i];
			revealedChars = lineLengths[revealLine = lineStart + lineCount - 1];
		} else {
			// In auto-scroll, a pending hold is dropped before any paging.
			if (autoScroll && holdTicks > 0) {
				holdTicks = 0;
			} else {
				lineStart += lineCount;
				if (mode == 2) {
					revealedChars = 0;
					// Brings revealOffset forward to the first character of the new page.
					for (int i = revealLine; i < lineStart; i++)
						revealOffset += lineLengths[i];
					revealLine = lineStart;
					revealY = 0;
				}
				if (mode == 1) {
					// Mode 1 keeps the last line of the old page at the top, flush.
					pixelOffset = -1;
					lineStart--;
				}
			}
			layout();
		}
		// Restarting the clock keeps time from before this step out of the next tick.
		lastTickTime = GameCanvas2.instance.getClockTime();
		GameCanvas2.instance.markDirty(true);
	}

	private boolean atLineEnd() {
		boolean result = true;
		if (mode == 2) {
			// True only when the line being typed is the last visible one and all its characters
			// are shown; other modes are always at the end.
			result = revealLine == lineStart + lineCount - 1 && revealedChars >= lineLengths[revealLine];
		}
		return result;
	}

	public static boolean hasMoreBelow() {
		return moreBelow;
	}

	public static boolean hasMoreAbove() {
		return !(lineStart <= 0 && pixelOffset >= -1);
	}

	public final int getPageKey() {
		// Returns -128 when the text scrolls by itself, or when nothing is left below and it is fully shown.
		return !moreBelow && atLineEnd() || autoScroll ? -128 : pageKey;
	}

	final void init(final long bounds, final int bodyFont, final int headingFont, final int pageKey) {
		this.bounds = bounds;
		boxWidth = GameCanvas2.midShort(bounds);
		boxHeight = GameCanvas2.lowShort(bounds);
		this.bodyFont = bodyFont;
		this.headingFont = headingFont;
		lineStart = 0;
		charOffset = 0;
		moreBelow = true;
		this.pageKey = pageKey;
		resetLineLengths();
	}

	final void setText(final String text) {
		ScrollingText.text = text;
		resetLineLengths();
		lineStart = 0;
		charOffset = 0;
		moreBelow = true;
		pixelOffset = -1;
		holdTicks = 0;
		revealedChars = 0;
		revealLine = 0;
		revealOffset = 0;
		revealY = 0;
		lastTickTime = GameCanvas2.instance.getClockTime();
		layout();
	}

	static void clearText() {
		text = null;
	}

	final void handleKey() {
		switch (mode) {
			case 1:// smooth pixel scrolling
				if (autoScroll) {
					final int now = GameCanvas2.instance.getClockTime();
					if (moreBelow) {
						// Moves at least one pixel per call; for example, 100 elapsed at
						// scrollSpeed 20 moves 5.
						final int step = GameCanvas2.maxInt((now - lastTickTime) / GameCanvas2.instance.scrollSpeed, 1);
						lastTickTime = now;
						if (holdTicks > 0)
							holdTicks -= step;
						else {
							pixelOffset -= step;
							final int topFont = GameCanvas2.lineFont(-1, text, charOffset, headingFont, bodyFont);
							final int topHeight = GameCanvas2.instance.getFontHeight(topFont);
							// When the top line has fully left, the next one becomes the top and
							// the rest carries over: with height 16, offset -18 becomes -2.
							if (topHeight + pixelOffset < 0) {
								lineStart++;
								pixelOffset = topHeight + pixelOffset;
							}
							
						}
						layout();
						GameCanvas2.instance.markDirty(true);
					}
					return;
				}
				// Mask 1 moves the text toward its start, and mask 4 moves it onward.
				int key = GameCanvas2.instance.getDpadMask();
				int oldPixel = pixelOffset;
				int oldHold = holdTicks;
				int topFont = GameCanvas2.lineFont(-1, text, charOffset, headingFont, bodyFont);
				int topHeight = GameCanvas2.instance.getFontHeight(topFont);
				if (holdTicks > 0) {
					if (key == 1)
						holdTicks += 2;
					else if (key == 4)
						holdTicks -= 2;
				} else if (key == 1)
					pixelOffset += 2;
				else if (key == 4)
					pixelOffset -= 2;
				if (pixelOffset != oldPixel)
					if (pixelOffset < oldPixel) {
						// With nothing left below, scrolling onward is undone.
						if (moreBelow) {
							if (topHeight + pixelOffset < 0) {
								lineStart++;
								pixelOffset = topHeight + pixelOffset;
							}
						} else
							pixelOffset = oldPixel;
					} else if (pixelOffset >= 0)
						if (lineStart > 0) {
							lineStart--;
							recomputeOffset();
							final int previousFont = GameCanvas2.lineFont(-1, text, charOffset, headingFont, bodyFont);
							final int previousHeight = GameCanvas2.instance.getFontHeight(previousFont);
							pixelOffset = -previousHeight + pixelOffset;
						} else
							pixelOffset = -1;
				if (pixelOffset != oldPixel || holdTicks != oldHold) {
					layout();
					GameCanvas2.instance.markDirty(true);
				}
				break;
			case 2:// display line by line
				if (!atLineEnd()) {
					boolean isFull;
					// A fully shown line moves typing to the next line, with revealY going down by
					// that line's font height.
					if (isFull = revealedChars >= lineLengths[revealLine]) {
						revealedChars = 0;
						final int revealFont = GameCanvas2.lineFont(-1, text, revealOffset, headingFont, bodyFont);
						revealY += GameCanvas2.instance.getFontHeight(revealFont);
						revealOffset += lineLengths[revealLine++];
					} else {
						final int now;
						// One character per 30 clock units; lastTickTime advances only when a
						// character was added, so short frames add up.
						final int elapsedTicks = ((now = GameCanvas2.instance.getClockTime()) - lastTickTime) / 30;
						revealedChars = GameCanvas2.minInt(revealedChars + elapsedTicks, lineLengths[revealLine]);
						if (elapsedTicks > 0)
							lastTickTime = now;
					}
					if (atLineEnd()) {
						GameCanvas2.instance.applyTriggers();
						GameCanvas2.instance.markDirty(true);
					} else
						GameCanvas2.instance.markDirty(false);
				}
				break;
			default:// scrolling by line or page on key press
				final int holdDelay;
				// A negative result skips this tick; otherwise the value becomes lastTickTime once
				// the view moves.
				if ((holdDelay = GameCanvas2.instance.getHoldDelay(lastTickTime, 800)) >= 0) {
					final int dpad = GameCanvas2.instance.getDpadMask();
					final int oldStart = lineStart;
					if (dpad == 1) {
						if (wordWrap) {
							int pad = 0;
							int pos = charOffset;
							int lineFont = GameCanvas2.lineFont(-1, text, pos, headingFont, bodyFont);
							int sum = pad + GameCanvas2.instance.getFontHeight(lineFont);
							boolean sawBreak = false;
							int previousLineFont = 0;
							// Walks back while the heights still fit in the box, stopping before a
							// second line that holds a 'p' tag.
							for (; sum <= boxHeight && lineStart > 0; sum += GameCanvas2.instance.getFontHeight(previousLineFont)) {
								final int prevPos = pos - lineLengths[lineStart - 1];
								final int tagPos;
								if ((tagPos = GameCanvas2.findTag(text, 'p', prevPos, pos)) >= prevPos && tagPos < pos) {
									if (sawBreak)
										break;
									sawBreak = true;
								}
								lineStart--;
								pos = prevPos;
								previousLineFont = GameCanvas2.lineFont(-1, text, pos, headingFont, bodyFont);
							}
						} else
							lineStart--;
					} else if (dpad == 4) {
						if (wordWrap)
							lineStart += lineCount;
						else
							lineStart++;
					}
					// Never goes above the start, and cannot move forward when nothing remains
					// below.
					if (lineStart < 0)
						lineStart = 0;
					else if (lineStart > oldStart && !moreBelow)
						lineStart = oldStart;
					if (lineStart != oldStart) {
						layout();
						GameCanvas2.instance.markDirty(true);
						lastTickTime = holdDelay;
					}
				}
		}
	}

	/**
	 * Fills in missing line widths (-1) on demand and counts the lines that fit into boxHeight. The
	 * table holds at most 100 lines; at that limit the text is treated as complete.
	 */
	private void layout() {
		// Vertical space used so far, starting at the top line's y: pixelOffset -1 gives 0.
		int room = pixelOffset + 1;
		lineCount = 0;
		recomputeOffset();
		int pos = charOffset;
		int font = -1;
		while (pos < text.length() && room < boxHeight && lineStart + lineCount < 100) {
			font = GameCanvas2.lineFont(font, text, pos, headingFont, bodyFont);
			if (lineLengths[lineStart + lineCount] < 0)
				lineLengths[lineStart + lineCount] = (short) GameCanvas2.instance.measureLine(font, boxWidth, text, pos);
			room += GameCanvas2.instance.getFontHeight(font);
			// Mode 1 counts a partly visible bottom line but moves pos only past lines that fit;
			// other modes count only lines that fit fully.
			if (mode == 1 ? room < boxHeight : room <= boxHeight) {
				pos += lineLengths[lineStart + lineCount];
				if (mode != 1)
					lineCount++;
			}
			if (mode == 1)
				lineCount++;
			final int prevStart = pos - lineLengths[lineStart + lineCount - 1];
			final int tagPos;
			if ((tagPos = GameCanvas2.findTag(text, 'p', prevStart, pos)) >= prevStart && tagPos < pos && wordWrap)
				break;
		}
		// moreBelow stays true only while text remains and the 100-line table is not full.
		if (pos < text.length() && lineStart + lineCount < 100)
			setMoreBelow(true);
		else
			setMoreBelow(false);
	}

	private static void recomputeOffset() {
		charOffset = 0;
		// Lines before lineStart must already be measured, or their -1 entries skew the offset.
		for (int i = 0; i < lineStart; i++)
			charOffset += lineLengths[i];
	}

	private static void setMoreBelow(final boolean value) {
		// Triggers run only when the value changes.
		if (value != moreBelow) {
			moreBelow = value;
			GameCanvas2.instance.applyTriggers();
		}
	}

	private static void resetLineLengths() {
		for (int i = 0; i < 100; i++)
			lineLengths[i] = -1;
	}
}
