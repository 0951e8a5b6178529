/*
 * Shows a waiting screen. A Timer advances a frame counter and asks for a repaint, and each paint
 * draws that frame's image centred on white. Cancel stops the timer and calls the controller's
 * resume once. Hiding the screen cancels the timer and clears it, so onShow starts a new one.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wait screen that cycles through /wait0.png to /wait6.png every 500 ms, from construction until
 * Cancel or until it is hidden, and again each time it shows.
 */
public final class WaitCanvas extends CanvasBase 
{
	/**
	 * Stays in the range 0 to 6. It is changed on the timer thread and read while painting.
	 */
	private int frame;
	private int refreshPeriod;
	private String frameName;
	private TimerTask animation;
    private Timer timer;
	
	private int w, h;
	private boolean cancelled = false;
	private MainController listener;
	public Command cancelCommand = new Command( "Cancelar", Command.CANCEL, 2 );

    public WaitCanvas(MainController appClass, AppNavigator navigator, String appTitle, boolean progressBarSupport ) {
		super( navigator, appTitle, progressBarSupport );
		System.out.println(" WaitCanvas");
		this.listener = appClass;
		this.frame = 0;
		this.refreshPeriod = 500;
		this.frameName = "";
		this.w = this.getWidth();
		this.h = this.getHeight();
		this.startAnimation();
		
		super.addCommand( cancelCommand );
	}
	
	private void startAnimation()
	{
		animation = new TimerTask(){			
			public void run(){
				frame = ( frame + 1) % 7;
					repaint();
				}
        };
        timer = new Timer();
        // The first tick runs at once, and later ticks follow every refreshPeriod (500) ms.
        timer.schedule( this.animation, 0, this.refreshPeriod );
	}
	
	private void stopAnimation()
	{
		this.timer.cancel();
	}
	
	public final void paintFrame( Graphics g )
	{
		g.setColor( 255, 255, 255 );
		g.fillRect( 0, 0, this.w, this.h );
		
		 frameName = "/wait"+this.frame+".png";
		try
		{ 
			// The image is loaded from resources on every paint. If loading fails, the screen
			// stays plain white.
			g.drawImage( Image.createImage( this.frameName ), this.w / 2, this.h / 2, Graphics.HCENTER | Graphics.VCENTER );
			System.gc();
		}
		catch( Exception e) 
		{ 
			g.setColor( 255, 255, 255 );
			g.fillRect( 0, 0, this.w, this.h );
		}
	}
		
	public final void 	onShow()
	{
		// After construction the timer already exists, so the first show does not start a second
		// one.
		if( this.timer == null )
			this.startAnimation();
	}
	public final void 	commandAction( Command c, Displayable d )
	{
		// cancelled makes a second Cancel a no-op, so resume() is called once.
		if( c == this.cancelCommand && !this.cancelled )
		{
			this.stopAnimation();
			this.listener.resume();
			this.cancelled = true;
		}
	}
	public final Displayable getDisplayable() { return this; }
	public final void 	onHide()
	{
		this.stopAnimation();
		// Clearing the timer is what lets onShow restart the animation.
		this.timer = null;
	}

}
