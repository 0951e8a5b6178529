import javax.microedition.lcdui.Displayable;

/**
 * A screen of the application as the navigator drives it.
 */
public interface View
{
	/** Makes the view current, or first requests the data it shows. */
	public void showView();

	/** Puts the selection back on the first item, as the view is left. */
	public void selectFirst();

	/**
	 * The screen of this view, for the navigator to make current.
	 */
	public Displayable getDisplayable();
}
