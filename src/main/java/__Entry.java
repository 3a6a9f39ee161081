import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.splash.SplashCanvas;

public class __Entry extends MIDlet
{

  static __Entry instance;
  private boolean firstStart;

  protected void startApp()
  {
    // The first call builds the launcher and shows the splash; later calls come after a pause and
    // rebuild display state when the game is in state 0, else show the paused game.
    if(firstStart)
    {
      firstStart = false;
      GameThread launcher = new GameThread(this);
      SplashCanvas splashScreen = new SplashCanvas(launcher, 240, 320, false, "/logo.png", 4);
      Display.getDisplay(this).setCurrent(splashScreen);
    } else
    if(GameCanvas2.instance.runState == 0)
    {
      // The state is set to 2 before the display and database reload, so the game is no longer in
      // state 0 while they run.
      GameCanvas2.instance.runState = 2;
      GameInit.initDisplay();
      GameInit.loadDatabase();
      GameCanvas2.instance.resumeGame();
      GameCanvas2.instance.display.setCurrent(GameCanvas2.instance.screen);
      GameCanvas2.instance.initTriggers();
    } else
    {
      // Back from a pause: the paused frame with its 继续 bar, as when the screen is shown again.
      GameCanvas2.instance.handleShow();
    }
  }

  public __Entry()
  {
    firstStart = true;
    instance = this;
  }

  public void pauseApp()
  {
    synchronized(GameCanvas2.instance.lock)
    {
      MidiPlayer.stopTrack();
      GameCanvas2.instance.pauseGame();
    }
  }

  public void destroyApp(boolean unconditional)
  {
    synchronized(GameCanvas2.instance.lock)
    {
      GameCanvas2.instance.pauseGame();
      GameCanvas2.instance.stopMusic();
      // On screen 66 the method returns after shutdown without saving.
      if(GameCanvas2.instance.getScreenId() == 66)
        return;
      GameCanvas2.instance.saveGameData("gamedata");
    }
  }
}
