import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A plain canvas screen that draws itself in paintFrame and listens to its own commands.
 */
public abstract class CanvasBase extends Canvas implements CommandListener
{
	public CanvasBase(AppNavigator navigator, String title, boolean progressBarSupport)
	{
		setTitle(title);
		setCommandListener(this);
	}

	/**
	 * Final, so subclasses draw only through paintFrame.
	 */
	public final void paint(Graphics g)
	{
		paintFrame(g);
	}

	public abstract void paintFrame(Graphics g);

	public abstract void onShow();

	public abstract void onHide();

	public abstract Displayable getDisplayable();

	/**
	 * Final, so subclasses learn of visibility changes only through onShow and onHide.
	 */
	protected final void showNotify()
	{
		onShow();
	}

	protected final void hideNotify()
	{
		onHide();
	}
}
