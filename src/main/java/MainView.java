import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The main menu. Its rows open the search, the locators, the settings, the excursions and the
 * archive; on its first show it asks the server for the INFO text, which it then shows.
 */
public final class MainView extends BaseScreen implements Refreshable
{
	/** The event each row opens, in row order. */
	private static final int[] EVENTS = { 2, 3, 4, 5, 7 };

	private final Commands menu;
	private final Command exitAppCommand = new Command("Salir", Command.EXIT, 1);
	private String message;
	private boolean infoRequested;

	public MainView(AppNavigator navigator, String title)
	{
		super(navigator, title);
		menu = new Commands(title, List.IMPLICIT, Labels.MENU);
		menu.append("Buscar", null, Labels.ITEM);
		menu.append("Quién me localiza", null, Labels.ITEM);
		menu.append("Ajustes", null, Labels.ITEM);
		menu.append("Excursión", null, Labels.ITEM);
		menu.append("Archivo", null, Labels.ITEM);
		menu.addCommand(Commands.defaultSelect);
		menu.addCommand(exitAppCommand);
		menu.setCommandListener(this);
	}

	public final void showView()
	{
		navigator.show(menu);
		if (!infoRequested)
		{
			// Set before the request, so a later showView, as on returning to the menu, does not
			// ask again.
			infoRequested = true;
			// Sent once the menu is current, so that cancelling the request returns to it.
			navigator.display.callSerially(new Runnable()
			{
				public void run()
				{
					((MainController) navigator).requestInfo(1);
				}
			});
		}
	}

	public final void selectFirst()
	{
		menu.selectIndex(0);
	}

	public final Displayable getDisplayable()
	{
		return menu;
	}

	public final void setMessage(String message)
	{
		this.message = message;
	}

	public final void refresh()
	{
		// The text given to setMessage becomes the menu's subtitle.
		menu.setSubtitle(message);
		navigator.show(menu);
	}

	public final void commandAction(Command c, Displayable d)
	{
		int row = menu.getSelectedIndex();
		// The selected row indexes EVENTS, so the appended rows and EVENTS must stay in the same
		// order.
		if (c.getCommandType() == Command.ITEM && row >= 0) navigator.onEvent(EVENTS[row], true);
		else if (c == exitAppCommand) navigator.exit(true);
		else super.commandAction(c, d);
	}
}
