/*
 * Runs startup on its own thread: shows the game screen, builds the canvas, and on a first start
 * (runState 0) sets state 2, then initialises display, database, game and triggers in that order.
 */
import javax.microedition.lcdui.Display;

final class GameThread extends Thread
{
    private final __Entry entry;

    GameThread (__Entry entry)
    {
        this.entry = entry;
    }

    @Override
    public final void run ()
    {
        Display.getDisplay(__Entry.instance).setCurrent(GameScreen.getInstance());
        new GameCanvas2(__Entry.instance);
        // On first start move into the initializing state and load everything
        if (GameCanvas2.instance.runState == 0) {
            GameCanvas2.instance.runState = 2;
            GameInit.initDisplay();
            GameInit.loadDatabase();
            GameCanvas2.instance.resumeGame();
            GameCanvas2.instance.initTriggers();
        }
    }
}
