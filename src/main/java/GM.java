import javax.microedition.midlet.MIDlet;

public class GM extends MIDlet
{
  public GameCanvas game;
  public byte state;
  public static GM instance;

  public GM() {
    instance = this;
    state = 0;
    game = new GameCanvas();
  }

  public void startApp()
  {
    // first start initialises the game before resuming it
    if( state==0 )
      game.startGame();
    game.resume();
    // State 2 marks a started game, so a later startApp skips startGame and only resumes.
    state = 2;
  }

  public void pauseApp() {
    state = 1;
    game.pause();
  }
  public void destroyApp(boolean destroy) {}
}
