import javax.microedition.lcdui.Graphics;

/**
 * Places the items of a container, paints them and finds the item that takes the focus on a key.
 */
public abstract class Layout
{
	/** The container being laid out. */
	public Container container;

	/** Focus the first selectable item during the next layout. */
	public boolean pendingFocus;

	/** Width and height of the laid out content. */
	public int maxWidth, totalHeight;

	/** Interaction mode of the container after layout: 3 with a selectable item, else 0. */
	public int interactionMode;

	/** Gap between items on a row, and between rows. */
	public int itemSpacing = 2, lineSpacing = 1;

	/** Index of the focused item; any value from the item count up means none. */
	public int focusIndex = Integer.MAX_VALUE;

	public abstract void layoutItems(Item parent, int firstWidth, int lineWidth);

	public abstract void paintItems(int x, int y, int clipLeft, int clipRight, Graphics g);

	public abstract Item traverse(int keyCode, int gameAction);

	/** Focuses an item during layout, or the one the container deferred. */
	public final void focusItem(int index, Item item)
	{
		// A deferred index out of range is ignored, and it is cleared either way, so it applies to
		// one layout only.
		int deferred = container.deferredIndex;
		if (deferred >= 0 && deferred < container.size())
		{
			index = deferred;
			item = container.getItem(deferred);
		}
		container.deferredIndex = -1;
		container.autoFocus = false;
		focusItemAt(index, item, 0);
	}

	/** Focuses an item on traversal; direction is the game action of the key. */
	public final void focusItemAt(int index, Item item, int direction)
	{
		container.select(index, item, direction);
	}

	/** The next (or previous) selectable item, steps items away from the focused one. */
	public final Item findNext(Item[] items, boolean forward, int steps, boolean allowCycle)
	{
		int n = items.length;
		if (n == 0) return null;
		// With nothing focused the walk starts just outside the array, so the first step lands on
		// the first item going forward or on the last going back.
		int i = focusIndex >= n ? (forward ? -1 : n) : focusIndex;
		// At most n steps, so a container with no selectable item gives null instead of looping.
		for (int tried = 0; tried < n; tried++)
		{
			i += forward ? 1 : -1;
			if (i < 0 || i >= n)
			{
				if (!allowCycle) return null;
				i = forward ? 0 : n - 1;
			}
			// Only selectable items count towards steps; a steps of 0 or less returns the first
			// selectable item met.
			if (items[i].selectable && --steps <= 0) return items[i];
		}
		return null;
	}

	/** Paints an item with the horizontal clip narrowed to [clipLeft, clipRight), then restores the clip. */
	public static void drawItem(Item item, int x, int y, int clipLeft, int clipRight, int clipX, int clipY,
			int clipWidth, int clipHeight, Graphics g)
	{
		int left = Math.max(clipLeft, clipX);
		int right = Math.min(clipRight, clipX + clipWidth);
		// The paint is skipped when the narrowed clip is empty or the item lies wholly above or
		// below the clip.
		if (right > left && y < clipY + clipHeight && y + item.height > clipY)
		{
			g.setClip(left, clipY, right - left, clipHeight);
			item.paint(x, y, clipLeft, clipRight, g);
			// The caller's clip is put back for the items painted after this one.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
