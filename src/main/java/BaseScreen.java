import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base of the application's screens: the navigator, the title, the common commands and the
 * default handling of help and back.
 */
public abstract class BaseScreen implements View, CommandListener
{
	public AppNavigator navigator;
	public String title;
	private final String helpTitle;
	private final String helpText;

	/**
	 * Command priorities count lower as more important, so help at 100 comes after the other
	 * commands.
	 */
	public Command helpCommand = new Command("Ayuda", Command.HELP, 100);
	public Command backCommand = new Command("Atrás", Command.BACK, 2);
	/** Leaves the screen for the one before it. */
	public Command exitCommand = new Command("Salir", Command.BACK, 3);
	public Command okCommand = new Command("Aceptar", Command.OK, 2);
	public Command cancelCommand = new Command("Cancelar", Command.CANCEL, 23);

	public BaseScreen(AppNavigator navigator, String title)
	{
		// Leaves the help title and text null.
		this(navigator, title, null, null);
	}

	/** helpTitle and helpText make the screen shown by the help command. */
	public BaseScreen(AppNavigator navigator, String title, String helpTitle, String helpText)
	{
		this.navigator = navigator;
		this.title = title;
		this.helpTitle = helpTitle;
		this.helpText = helpText;
	}

	public final void showTextScreen(String title, String text, Displayable over)
	{
		navigator.showTextScreen(title, text, over);
	}

	/** Help shows the screen's help text and a back command goes back; the rest are the screen's own. */
	public void commandAction(Command c, Displayable d)
	{
		// Commands are told apart by type, not by object, so exitCommand goes back just as
		// backCommand does.
		switch (c.getCommandType())
		{
			case Command.HELP:
				navigator.showTextScreen(helpTitle, helpText, d);
				break;
			case Command.BACK:
				navigator.goBack();
				break;
			default:
				break;
		}
	}
}
