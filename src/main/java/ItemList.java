/**
 * A growable list of objects. The backing array holds null after the last element.
 */
public final class ItemList
{
	public Object[] items;
	public int size;

	public ItemList()
	{
		this(8);
	}

	public ItemList(int capacity)
	{
		// At least 1, so doubling in add always grows the array.
		items = new Object[capacity < 1 ? 1 : capacity];
	}

	public final void add(Object o)
	{
		if (size == items.length)
		{
			// Doubles the capacity: 8, 16, 32...
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	public final Object get(int index)
	{
		return items[index];
	}

	public final boolean contains(Object o)
	{
		return indexOf(o) != -1;
	}

	private int indexOf(Object o)
	{
		for (int i = 0; i < size; i++)
		{
			// Identity first, then equals; null is found only by identity.
			if (items[i] == o || (o != null && o.equals(items[i]))) return i;
		}
		return -1;
	}

	public final void remove(Object o)
	{
		int i = indexOf(o);
		if (i != -1) removeAt(i);
	}

	/** Removes the element at index, shifting the later ones down, and returns it. */
	public final Object removeAt(int index)
	{
		Object o = items[index];
		// Example: size 5, removing index 1 moves 3 elements down.
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		// Keeps null after the last element and drops the stale reference.
		items[--size] = null;
		return o;
	}

	public final void clear()
	{
		// Keeps the capacity.
		for (int i = 0; i < size; i++) items[i] = null;
		size = 0;
	}

	/** Copies the elements into target, which must hold size elements, and returns it. */
	public final Object[] toArray(Object[] target)
	{
		System.arraycopy(items, 0, target, 0, size);
		return target;
	}
}
