/*
 * Provides one lazily created full-screen canvas. It forwards show and hide events, key events and
 * taps in the bottom corners to GameCanvas2.instance. drawFrame paints each frame through
 * GameEngine.instance into the canvas's off-screen graphics, then flushes it to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas {
	private static GameScreen instance;

	private Graphics gfx;

	private GameScreen() {
		// Passing false keeps key events going to keyPressed and keyReleased, which pass them on.
		super(false);
		setFullScreenMode(true);
		gfx = getGraphics();
	}

	public static GameScreen getInstance() {
		if (instance == null)
			instance = new GameScreen();
		return instance;
	}

	protected final void showNotify() {
		if (GameCanvas2.instance != null)
			GameCanvas2.instance.handleShow();
	}

	protected final void hideNotify() {
		if (GameCanvas2.instance != null)
			GameCanvas2.instance.suspendGame();
	}

	protected final void keyPressed(final int keyCode) {
		GameCanvas2.instance.onKeyPressed(keyCode);
	}

	protected final void keyReleased(final int keyCode) {
		GameCanvas2.instance.onKeyReleased(keyCode);
	}

	// taps in the bottom corners are passed on as soft key codes -21 / -22
	protected final void pointerPressed(final int x, final int y) {
		// Only taps below y 296 count; taps with x from 60 to 180 are ignored.
		if (y > 296) {
			if (x < 60)
				GameCanvas2.instance.onKeyPressed(-21);
			else if (x > 180)
				GameCanvas2.instance.onKeyPressed(-22);
		}
	}

	protected final void pointerReleased(final int x, final int y) {
		// Uses the same regions as pointerPressed, so each corner press gets a matching release.
		if (y > 296) {
			if (x < 60)
				GameCanvas2.instance.onKeyReleased(-21);
			else if (x > 180)
				GameCanvas2.instance.onKeyReleased(-22);
		}
	}

	public final void drawFrame() {
		// Fetches the graphics again if none were obtained at construction.
		if (gfx == null)
			gfx = getGraphics();
		GameEngine.instance.paintScreen(gfx, getWidth(), getHeight());
		flushGraphics();
	}
}
