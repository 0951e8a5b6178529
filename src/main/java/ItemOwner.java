import javax.microedition.lcdui.Graphics;

/**
 * Paints the border of an item or a screen, over what the background painted.
 */
public abstract class ItemOwner
{
	/** Width of the border in pixels. */
	public int thickness;

	/**
	 * Item passes one less than its width and height.
	 */
	public abstract void paint(int x, int y, int width, int height, Graphics g);
}
