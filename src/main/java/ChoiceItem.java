import javax.microedition.lcdui.Image;

/**
 * One row of a ChoiceGroup: an image and a text that can be marked.
 */
public final class ChoiceItem extends AlertItem
{
	public boolean selected;

	public ChoiceItem(String label, Image image, int choiceType, Attributes style)
	{
		super(null, label, image, style);
	}

	/**
	 * Item.repaint repaints only while the screen is shown.
	 */
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
		repaint();
	}

	/** Toggles the mark. */
	public final void toggle()
	{
		setSelected(!selected);
	}
}
