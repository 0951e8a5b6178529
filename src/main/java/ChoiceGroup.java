import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * MIDP ChoiceGroup object implementation
 */
public final class ChoiceGroup extends Container implements CommandDelegate
{
	// Special MIDP commands
	public static final Command markCommand = new Command("Mark", Command.ITEM, 9);
	public static final Command unmarkCommand = new Command("Unmark", Command.ITEM, 10);

	/** Single selected Item */
	private int selectedIndex;

	/** If true, several Items can be selected */
	private boolean multiple;

	/** Group type */
	private int choiceType;

	/** If set, adds command for the IMPLICIT type choice group */
	private boolean addsCommandOnSelect;

	/** Command dispatched when an Item is selected, if set */
	public Command selectCommand;

	/** For choice groups with some commands */
	private CommandDelegate commandListener;

	/**
	 * Create the graphical representation for the given HTML·s element attribute
	 */
	public ChoiceGroup(String label, int type, ChoiceItem[] items,
			Attributes at, boolean hasSelectCommand)
	{
		// Type must be EXCLUSIVE, MULTIPLE or IMPLICIT; IMPLICIT also needs a select command, or
		// the constructor throws.
		super(label, false, at, -1);

		// Predetermine some flags
		switch (type)
		{
			case Choice.EXCLUSIVE: break;

			case Choice.MULTIPLE: multiple = true; break;

			case Choice.IMPLICIT:
				if (hasSelectCommand) addsCommandOnSelect = true;
				else throw new IllegalArgumentException();
				autoFocus = true;
				break;

			default: throw new IllegalArgumentException();
		}
		this.choiceType = type;

		// Append the Items
		for(int i=0; i<items.length; i++) append(items[i]);
	}

	/**
	 * Create the Items for a radio/checkbox set
	 */
	public static ChoiceItem[] createItems(String[] labels, Image[] images, int selected, Attributes at)
	{
		ChoiceItem[] items = new ChoiceItem[labels.length];
		for(int i=0; i<labels.length; i++)
		{
			Image image = null;
			if (images != null) image = images[i];

			items[i] = new ChoiceItem(labels[i], image, selected, at);
		}
		return items;
	}

	/** Append an Item to this choice group */
	public final int append(ChoiceItem item)
	{
		return appendItem(item, null);
	}

	private int appendItem(ChoiceItem item, Attributes at)
	{
		super.addItem(item);

		if (at != null) item.applyStyle(at);

		return items.size-1;
	}

	/** Remove all Items */
	public final void clear()
	{
		removeAllItems();
		// Reset the focused Item
		selectedIndex = -1;
	}

	public final int getSelectedIndex()
	{
		if (multiple || items.size == 0) return -1;

		// An implicit group treats the focused item as the selected one.
		if (addsCommandOnSelect) return focusIndex;

		return selectedIndex;
	}

	/** Mark/unmark an Item this choice group */
	private void setSelected(int index, boolean selected)
	{
		// Multiple groups just set the flag on each item; single groups clear the previous choice
		// first, so at most one is marked.
		ChoiceItem item;

		if (multiple)
		{
			item = (ChoiceItem) items.get(index); 
			item.setSelected(selected); 
		}
		else
		{
			// A single-choice group ignores unmark, so there is always a selection once one has
			// been made.
			if (!selected) return;
			// Unmark the previously selected Item
			if (selectedIndex != -1)
			{
				item = (ChoiceItem) items.get(selectedIndex); 
				item.setSelected(false);
			}
			item = (ChoiceItem) items.get(index); 
			// Mark the new Item
			item.setSelected(true);
			selectedIndex = index;
			// If focused, select the Item now or defer the selection
			if (focused)
			{
				// When not layoutValid, the selection is kept in deferredIndex and applied later.
				if (layoutValid) select(index, item, 0);
				else
				{
					autoFocus = true;
					deferredIndex = index;
				}
			}
		}
		if (layoutValid)
		{
			layoutValid = false;
			repaint();
		}
	}

	public final String getTypeName()
	{
		return "choicegroup";
	}

	/**
	 * Process a key data while this Item has the focus
	 */
	public final boolean handleKey(int keyCode, int gameAction)
	{
		// An empty group passes all keys to the container.
		if (items.size == 0) return super.handleKey(keyCode, gameAction);

		boolean handled = super.handleKey(keyCode, gameAction);
		if (!handled)
		{
			// Only FIRE acts here, not key 5, and only when an item has focus.
			if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && focusIndex != -1)
			{
				if (multiple)
				{
					((ChoiceItem) super.selectedItem).toggle();
				}
				else
				{
					setSelected(focusIndex, true);
				}
				if (choiceType != Choice.IMPLICIT && getScreen() instanceof ItemForm) notifyChanged();
				MenuCanvas owner;
				if (addsCommandOnSelect && (owner=getScreen()) != null)
				{
					owner.dispatchCommand(selectCommand==null? Commands.defaultSelect: selectCommand);
				}
				return true;
			}
			else if (keyCode>='1' && keyCode<='9')
			{
				// Go to the related Item
				int index = keyCode - '1';
				if (index < items.size)
				{
					setSelected(index, true);
					// Refresh the related Item on this Choice
					if (choiceType != Choice.IMPLICIT && getScreen() instanceof ItemForm) notifyChanged();
					MenuCanvas owner;
					if (addsCommandOnSelect && (owner=getScreen()) != null)
					{
						owner.dispatchCommand(selectCommand==null? Commands.defaultSelect: selectCommand);
					}
					return true;
				}
			}
		}
		return handled;
	}

	/** Add the commands for this group type when focused */
	public final void onFocus(Attributes at, boolean h)
	{
		super.onFocus(at,h);
		if (choiceType == Choice.MULTIPLE)
		{
			addCommand(markCommand);
			addCommand(ChoiceGroup.unmarkCommand);
		}
		else if (choiceType == Choice.EXCLUSIVE && defaultCommand==null)
		{
			addCommand(Commands.defaultSelect);
		}
		// Once shown, the group receives its own commands (mark, unmark, select) from the screen.
		this.listener = this;
	}

	public final void handleCommand(Command action, Item lastItem)
	{
		// Select, mark and the custom select command all mark the focused item; other commands go
		// to the listener.
		if (action == Commands.defaultSelect || action == markCommand || action == this.selectCommand)
		{
			if (this.focusIndex != -1)
			{
				setSelected(this.focusIndex, true);
				// Refresh the owner form
				if (this.choiceType != Choice.IMPLICIT && getScreen() instanceof ItemForm) notifyChanged();
			}
		}
		else if (action == unmarkCommand)
		{
			if (this.focusIndex != -1)
			{
				setSelected(this.focusIndex, false);
				// Refresh the owner form
				if (this.choiceType != Choice.IMPLICIT && getScreen() instanceof ItemForm) notifyChanged();
			}
		}
		// Send the Choice Command, to be processed by the owner of this Choice
		else if (commandListener != null)
		{
			commandListener.handleCommand(action, lastItem);
		}
	}
}
