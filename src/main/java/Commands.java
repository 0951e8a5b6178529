import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A list screen, like MIDP List: one implicit ChoiceGroup of rows. FIRE on a row dispatches
 * defaultSelect to the screen's listener.
 */
public final class Commands extends MenuCanvas
{
	/** The implicit select command of every list. */
	public static final Command defaultSelect = new Command("Seleccionar", Command.ITEM, 1);

	private final ChoiceGroup rows;

	public Commands(String title, int listType, Attributes style)
	{
		super(title, style, true);
		rows = new ChoiceGroup(null, listType, new ChoiceItem[0], null, true);
		// Every row lives in this single group.
		menu.addItem(rows);
	}

	public final int append(String text, Image image, Attributes style)
	{
		// The row's choice type is always IMPLICIT, whatever listType the list was made with.
		return rows.append(new ChoiceItem(text, image, Choice.IMPLICIT, style));
	}

	public final void deleteAll()
	{
		rows.clear();
	}

	public final int getSelectedIndex()
	{
		return rows.getSelectedIndex();
	}

	public final int size()
	{
		return rows.size();
	}

	public final String getScreenName()
	{
		// With this name, Labels.getDefinition gives the list the screen style that shows the
		// focused row.
		return "list";
	}
}
