import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A dialog: a title and a text that scrolls. Until other commands are added it has a dismiss
 * command that returns to the screen shown before it.
 */
public final class TextScreen extends MenuCanvas implements CommandListener
{
	private AlertItem alert;
	private Displayable previous;
	private int commandCount;

	public TextScreen(String title, String text, Image image, Attributes style)
	{
		super(title, style, true);
		if (text != null || image != null) showAlert(text, image, null);
		// This goes through the addCommand override below, so commandCount is 1 after
		// construction.
		addCommand(Labels.dismissCommand);
		// The screen listens to itself until setCommandListener gives another listener.
		super.setCommandListener(this);
	}

	/** Shows the screen, and returns to next when it is dismissed. */
	public static void showOver(Display display, TextScreen screen, Displayable next)
	{
		// Set before setCurrent, so showNotify keeps it instead of taking the current screen.
		screen.previous = next;
		display.setCurrent(screen);
	}

	public final void setText(String text, Attributes style)
	{
		// The first text creates the alert; later texts restyle it in place.
		if (alert == null) showAlert(text, null, style);
		else alert.setTextWithStyle(text, style);
	}

	private void showAlert(String text, Image image, Attributes style)
	{
		alert = new AlertItem(text, image, style);
		// The text takes no focus: the keys scroll it.
		alert.interactionMode = 0;
		alert.selectable = false;
		menu.addItem(alert);
	}

	/** The dismiss command is shown only while no other command is. */
	public final void addCommand(Command command)
	{
		super.removeCommand(Labels.dismissCommand);
		super.addCommand(command);
		commandCount++;
	}

	public final void removeCommand(Command command)
	{
		super.removeCommand(command);
		if (--commandCount == 0) super.addCommand(Labels.dismissCommand);
	}

	public final void setCommandListener(CommandListener listener)
	{
		// A null listener puts this screen back as the listener.
		super.setCommandListener(listener == null ? this : listener);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Dismiss with nothing to return to does nothing, and other commands are ignored here.
		if (c == Labels.dismissCommand && previous != null) Labels.display.setCurrent(previous);
	}

	public final void showNotify()
	{
		// Without a screen from showOver, the screen current as this one appears is remembered,
		// unless that screen is this one itself.
		if (previous == null)
		{
			Displayable shown = Labels.display.getCurrent();
			if (shown != this && shown != null) previous = shown;
		}
		super.showNotify();
	}

	public final String getScreenName()
	{
		return "alert";
	}
}
