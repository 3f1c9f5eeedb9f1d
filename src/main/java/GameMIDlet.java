/*
 * Drives the MIDlet lifecycle: the first startApp shows a splash screen, and later starts only
 * resume music. pauseApp stops sound and sets the game menu flag. createGame starts a thread that
 * runs the game loop and destroys the app when the loop returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	/**
	 * Static, so it counts startApp calls across pause and resume.
	 */
	public static int launchCount = 0;
	public GameCore game;
	
	public void startApp()
	{
		if(launchCount == 0)
		{
			//show splash screen
			new SplashScreen(this).startLoop();
			launchCount++;
		}
		else
		{
			resumeMusic();
		}
	}
	public void pauseApp()
	{
		SoundPlayer.stop();
		GameCore.menuOpen = true;
	}
	public void destroyApp(boolean unconditional)
	{
	    notifyDestroyed();
	}
	public void run()
	{
		game.runLoop();
		destroyApp(true);
	}
	public void createGame()
	{
		DrawUtil.midlet = this;
	    //create game
		game = new GameCore();
	    new Thread(this).start();
	}
	public void resumeMusic()
	{
		if(GameCore.audioReady)
		{
			SoundPlayer.resume();
		}
	}
	public void restartGame()
	{
		createGame();
	}
	public void resumeGame()
	{
		resumeMusic();
	}
}
