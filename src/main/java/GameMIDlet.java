/*
 * Lifecycle entry point that owns one GameCanvas and exposes itself and the Display statically.
 * startApp resumes an existing canvas, or creates one through switchState. pauseApp only sets the
 * canvas's paused flag. switchState with 0 tears down through destroyApp; any other value starts
 * or restarts the canvas and makes it current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		try
		{
			gameCanvas.stop();
			
			// 等待线程结束
			Thread.sleep(2000);
			
			// 清除
			gameCanvas.thread = null;
			gameCanvas = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		notifyDestroyed();
	}
	
	public final void pauseApp()
	{
		if (gameCanvas != null)
			gameCanvas.paused = true;
	}
	
	public final void startApp() throws MIDletStateChangeException
	{
		if (gameCanvas != null)
		{
			gameCanvas.paused = false;
			// MicroEmulator sends hideNotify to a canvas set current again, which would pause it.
			if (display.getCurrent() != gameCanvas)
				display.setCurrent(gameCanvas);
		}
		else
		{
			switchState(state);
		}
	}
	
	public static Display display;
	public static GameMIDlet instance;
	public int state;
	public GameCanvas gameCanvas;
	
	public GameMIDlet()
	{
		display = Display.getDisplay(this);
		GameMIDlet.instance = this;
		// state starts at 1, so the first startApp builds and shows the canvas rather than
		// exiting.
		state = 1;
	}
	
	public final void switchState(int newState)
	{
		switch (newState)
		{
			case 0:
				try
				{
					destroyApp(true);
				}
				catch (MIDletStateChangeException e)
				{
					e.printStackTrace();
				}
				return;
			
			default:
				if (gameCanvas == null)
				{
					gameCanvas = new GameCanvas();
				}
				else
				{
					gameCanvas.stop();
					
					try
					{
						// Short pause after stop before start is called again on the same canvas.
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				gameCanvas.start();
				display.setCurrent(gameCanvas);
				break;
		}
	}
	
	public final void exitViaLink()
	{
		try
		{
			platformRequest("http://portal.example/forward.jsp?from=kjavagame&bid=4");
			// Waits a second after the platform request before destroying the app.
			Thread.sleep(1000);
			destroyApp(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
