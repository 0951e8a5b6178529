import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of a MenuCanvas. The right soft key takes the most important
 * BACK, CANCEL, EXIT or STOP command; the left one takes the only other command, or opens a menu
 * of all the others when there are several. A chosen command goes to MenuCanvas.dispatchCommand.
 */
public final class CommandBar extends Item
{
	/** Key codes of the left and right soft keys. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public ItemList allCommands = new ItemList();

	/** The command menu is open; keys go to it. */
	public boolean active, menuOpen;
	public boolean showScrollIndicator, upIndicator, downIndicator;
	public int indicatorHeight = 3, indicatorSpacing = 1;

	private final MenuCanvas screen;
	private Command left, right;
	private final ItemList menuCommands = new ItemList();
	private int menuIndex;
	private Font font = Font.getDefaultFont();

	public CommandBar(MenuCanvas screen, Attributes style)
	{
		super(null, 0, 0, style);
		this.screen = screen;
		// Lets getScreen and repaint find the screen without a parent.
		this.cachedScreen = screen;
	}

	public final void addCommand(Command c, Attributes style)
	{
		// The bar keeps the font of the last style that has one, for every label.
		if (style != null && style.font != null) font = style.font;
		addItemCommand(c);
	}

	public final void addItemCommand(Command c)
	{
		// A command added twice is kept once.
		if (!allCommands.contains(c)) allCommands.add(c);
		arrange();
	}

	public final void removeCommand(Command c)
	{
		allCommands.remove(c);
		arrange();
	}

	/** Shares the commands out to the soft keys and the menu, the menu in order of priority. */
	private void arrange()
	{
		right = null;
		// The right key takes the lowest priority value among BACK, CANCEL, EXIT and STOP; on a
		// tie the one added first stays, since the test is strict.
		for (int i = 0; i < allCommands.size; i++)
		{
			Command c = (Command) allCommands.get(i);
			int type = c.getCommandType();
			if ((type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP)
					&& (right == null || c.getPriority() < right.getPriority())) right = c;
		}
		menuCommands.clear();
		// Insertion sort: each command moves back past those with a higher priority value, so
		// equal priorities keep the order they were added in.
		for (int i = 0; i < allCommands.size; i++)
		{
			Command c = (Command) allCommands.get(i);
			if (c == right) continue;
			menuCommands.add(c);
			// Read after add, because add may replace the backing array.
			Object[] menu = menuCommands.items;
			for (int k = menuCommands.size - 1; k > 0 && ((Command) menu[k - 1]).getPriority() > c.getPriority(); k--)
			{
				menu[k] = menu[k - 1];
				menu[k - 1] = c;
			}
		}
		left = menuCommands.size == 1 ? (Command) menuCommands.get(0) : null;
		// An open menu always has at least two rows, so the modulo in handleKey never divides by
		// zero.
		if (menuCommands.size < 2) setActive(false);
		// A removal may leave the index past the end.
		if (menuIndex >= menuCommands.size) menuIndex = 0;
		repaint();
	}

	public final void setActive(boolean open)
	{
		// active and menuOpen are always set together, and the menu always opens on its first row.
		active = menuOpen = open;
		menuIndex = 0;
		repaint();
	}

	public void layoutText(int firstWidth, int nextWidth)
	{
		contentWidth = firstWidth;
		contentHeight = font.getHeight();
	}

	public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		g.setFont(font);
		g.setColor(style == null ? 0 : style.getColor());
		String leftLabel = active ? "Seleccionar" : left != null ? left.getLabel() : menuCommands.size > 1 ? "Opciones" : null;
		if (leftLabel != null) g.drawString(leftLabel, leftBorder, y, Graphics.TOP | Graphics.LEFT);
		String rightLabel = active ? "Cerrar" : right != null ? right.getLabel() : null;
		if (rightLabel != null) g.drawString(rightLabel, rightBorder, y, Graphics.TOP | Graphics.RIGHT);
		if (!active) return;
		// The open menu stands above the bar, the chosen row highlighted.
		int rowHeight = font.getHeight() + 2;
		int menuWidth = 0;
		for (int i = 0; i < menuCommands.size; i++) menuWidth = Math.max(menuWidth, font.stringWidth(((Command) menuCommands.get(i)).getLabel()));
		// Leaves 4 px of inset on each side of the text, but never more than the bar's width.
		menuWidth = Math.min(menuWidth + 8, rightBorder - leftBorder);
		// Example: 3 commands and a 14 px font give 16 px rows, so the menu is 50 px tall and its
		// top is 50 + marginTop above y.
		int top = y - marginTop - menuCommands.size * rowHeight - 2;
		g.setColor(0xFFFFFF);
		g.fillRect(leftBorder, top, menuWidth, menuCommands.size * rowHeight + 2);
		for (int i = 0; i < menuCommands.size; i++)
		{
			int rowY = top + 1 + i * rowHeight;
			if (i == menuIndex)
			{
				g.setColor(0x1F4E8C);
				g.fillRect(leftBorder + 1, rowY, menuWidth - 2, rowHeight);
				g.setColor(0xFFFFFF);
			}
			else g.setColor(0);
			g.drawString(((Command) menuCommands.get(i)).getLabel(), leftBorder + 4, rowY + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0);
		g.drawRect(leftBorder, top, menuWidth - 1, menuCommands.size * rowHeight + 1);
	}

	/** Soft keys, and while the menu is open the keys that move in it and choose. */
	public boolean handleKey(int keyCode, int gameAction)
	{
		int action = 0;
		try
		{
			// getGameAction throws on a key code it does not know; action then stays 0.
			action = screen.getGameAction(keyCode);
		}
		catch (Exception e)
		{
			// a key without a game action
		}
		if (active)
		{
			int n = menuCommands.size;
			if (keyCode == SOFT_RIGHT) setActive(false);
			else if (action == Canvas.UP) menuIndex = (menuIndex + n - 1) % n;
			else if (action == Canvas.DOWN) menuIndex = (menuIndex + 1) % n;
			else if (action == Canvas.FIRE || keyCode == SOFT_LEFT) screen.dispatchCommand((Command) menuCommands.get(menuIndex));
			else if (keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + n) screen.dispatchCommand((Command) menuCommands.get(keyCode - Canvas.KEY_NUM1));
			else return false;
			return true;
		}
		// While the menu is closed, unhandled keys return false so the screen gets them.
		if (keyCode == SOFT_LEFT && left != null) screen.dispatchCommand(left);
		else if (keyCode == SOFT_LEFT && menuCommands.size > 1) setActive(true);
		else if (keyCode == SOFT_RIGHT && right != null) screen.dispatchCommand(right);
		else return false;
		return true;
	}
}
