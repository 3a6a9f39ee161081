import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import splash.SplashScreen;

public class __Entry extends MIDlet
{

  static __Entry instance;
  private boolean firstStart;

  protected void startApp()
  {
    // The first call builds the launcher and shows the splash; later calls come after a pause and
    // only rebuild display state when the game is in state 0.
    if(firstStart)
    {
      firstStart = false;
      GameLauncher launcher = new GameLauncher(this);
      SplashScreen splashScreen = new SplashScreen(launcher, 240, 320, false, "/logo.png", 4);
      Display.getDisplay(this).setCurrent(splashScreen);
    } else
    if(Game.instance.state == 0)
    {
      // The state is set to 2 before the display and database reload, so the game is no longer in
      // state 0 while they run.
      Game.instance.state = 2;
      GameInit.initDisplay();
      GameInit.loadDatabase();
      Game.instance.resume();
      Game.instance.display.setCurrent(Game.instance.screen);
      Game.instance.resetTimers();
    }
  }

  public __Entry()
  {
    firstStart = true;
    instance = this;
  }

  public void pauseApp()
  {
    synchronized(Game.instance.inputLock)
    {
      MidiPlayer.stopTrack();
      Game.instance.pauseGame();
    }
  }

  public void destroyApp(boolean flag)
  {
    synchronized(Game.instance.inputLock)
    {
      Game.instance.resetTimer();
      Game.instance.shutdown();
      // On screen 66 the method returns after shutdown without calling quit.
      if(Game.instance.getScreenId() == 66)
        return;
      Game.instance.quit();
    }
  }
}
