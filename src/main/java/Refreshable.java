/**
 * Declares a single no-argument callback, refresh, for implementers to supply.
 */
public interface Refreshable
{
	public void refresh();
}
