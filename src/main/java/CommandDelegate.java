import javax.microedition.lcdui.Command;

/**
 * Receives the commands that belong to an item.
 */
public interface CommandDelegate
{
	/**
	 * Called with the item the command belongs to, so one delegate can serve several items.
	 */
	public void handleCommand(Command command, Item item);
}
