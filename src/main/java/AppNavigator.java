import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class AppNavigator
{

	public Display display;
	public MIDlet midlet;
	public TextScreen currentScreen = null;
	public ViewStack viewStack;
	
	public AppNavigator(MIDlet m)
	{
		midlet = m;
		display = Display.getDisplay(midlet);
		viewStack = new ViewStack();
	}
	
	public final void show(Displayable scr)
	{
		display.setCurrent(scr);
	}

	
	/**
	 * The view is pushed before it shows itself, so it is already the stack top while it displays.
	 */
	public final void showView(View view, boolean needsPush)
	{
		if (needsPush)
			pushView(view);
		view.showView();
	}
	
	private String title;
	private String body;

	/**
	 * Each call replaces currentScreen and overwrites the shared title and body fields, so only
	 * the latest text screen is kept.
	 */
	public final void showTextScreen(String t, String b, Displayable over)
	{
		title = t;
		body = b;
		currentScreen = null;
	
		currentScreen = new TextScreen(title, body, null, Labels.BACK);
		currentScreen.setText(body, Labels.OK);
		if (over != null)
			TextScreen.showOver(display, currentScreen, over);
		else
        	display.setCurrent(currentScreen);
	}
	
	public final void showTextForm(String title, String text, Displayable over)
	{
		
		this.title = title;
		body = text;
		currentScreen = null;
	
		currentScreen = new TextScreen(this.title, this.body, null, Labels.BACK);
		currentScreen.setText(this.body, Labels.OK);
		if (over != null) 
		{
			TextScreen.showOver(display, currentScreen, over);
			return;
		}
    		
			display.setCurrent(currentScreen);
	}
	
	/**
	 * Needs at least two views, because the top is popped and the one beneath is shown.
	 * selectFirst runs on the leaving view while it is still the top.
	 */
	public final void goBack()
	{	
		if (viewStack.size() > 1)
		{	
			System.out.println(" backView() ini");
			
			viewStack.peekView().selectFirst();

			viewStack.popView();
			
			// la vista que se muestra es la nueva cima de la pila
			View top = viewStack.peekView();
			display.setCurrent(top.getDisplayable());
		}
			
		else
			System.out.println(" ERROR No hay vistas en la pila");
	}

	/**
	 * A view equal to the current top is not pushed again, so repeated showView(view, true) calls
	 * do not stack duplicates.
	 */
	public final void pushView(View view)
	{
		if (!viewStack.isEmpty() &&  viewStack.peekView().equals(view))
			return;
		viewStack.pushView(view);
	}
	
	
	public abstract void exit(boolean confirm);
	public abstract void onEvent(int eventType, boolean pushHistory);
	
}
