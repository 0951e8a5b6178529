import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The splash image, shown for a moment at start before the contract or the main menu.
 */
public final class SplashView implements View
{
	private final AppNavigator navigator;
	private final int startView;
	private final Canvas canvas;
	private Timer timer;

	/** startView is the event opened after the splash: 0 the contract, 1 the main menu. */
	public SplashView(AppNavigator navigator, int startView)
	{
		this.navigator = navigator;
		this.startView = startView;
		this.canvas = new Canvas()
		{
			protected void paint(Graphics g)
			{
				// White is cleared first, so the screen is filled around the centred image and
				// also when the image fails.
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				try
				{
					// The image is requested again on each paint.
					g.drawImage(Labels.loadImage("/splash.png", false), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				catch (IOException e)
				{
					// the white screen stays
				}
			}
		};
	}

	public final void showView()
	{
		navigator.show(canvas);
		// A new Timer on each show; selectFirst cancels it, so leaving the splash early stops the
		// pending event.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				// The timer runs on its own thread, and callSerially moves the navigation to the
				// display's event thread.
				navigator.display.callSerially(new Runnable()
				{
					public void run()
					{
						// The contract is not kept in the history, so going back never shows it again.
						navigator.onEvent(startView, startView != 0);
					}
				});
			}
		}, 2000);
	}

	public final void selectFirst()
	{
		if (timer != null) timer.cancel();
	}

	public final Displayable getDisplayable()
	{
		return canvas;
	}
}
