/**
 * Told when the user has changed an item of a form.
 */
public interface ItemListener
{
	/**
	 * Called for an item whose notifyChanged queued it on an ItemForm.
	 */
	public void onItemChanged(Item item);
}
