import java.util.Stack;

/**
 * The top is element 0: push inserts at the front and peek reads it. peekView on an empty stack
 * throws.
 */
public final class ViewStack
{
	private Stack views = null;
	
	public ViewStack() {
		views = new Stack();
	}
	public final void pushView(View view)
	{
		System.out.println("stack pushView  "+view.toString());
		views.insertElementAt(view, 0);
	}
	
	public final void popView() {
		if(!views.isEmpty()) {
			System.out.println("stack  popView  "+peekView().toString());
		}
		if(!views.isEmpty()) {
			views.removeElementAt(0);
		}
	}
	
	public final View peekView() {
		return (View)views.elementAt(0);
	}
	
	public final boolean isEmpty() {
		return views.isEmpty();
	}
	
	public final int size() {
		return views.size();
	}

}
