/**
 * An int value, such as a colour, that is asked for each time it is needed.
 */
public interface IntProvider
{
	/**
	 * Called on each use rather than once, so its result may differ between calls.
	 */
	public int getValue();
}
