import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The JAD attribute Server-URL, when set, replaces the location server's address.
 */
public final class MainMidlet extends MIDlet
{
	private MainController controller;

	protected void startApp()
	{
		// startApp runs again on each resume, so only the first call builds the controller and
		// reads the server address.
		if (controller == null)
		{
			Labels.display = Display.getDisplay(this);
			String server = getAppProperty("Server-URL");
			// Without the attribute, the address HttpConnectionThread already holds is kept.
			if (server != null) HttpConnectionThread.baseUrl = server;
			controller = new MainController(this);
		}
		else Labels.display.setCurrent(Labels.display.getCurrent());
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
