import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An item holding other items, placed by an ItemLayout. It keeps the focused child, passes keys
 * to it, moves the focus on the direction keys and scrolls when its content is taller than its
 * view.
 */
public class Container extends Item
{
	public ItemList items = new ItemList();
	private final Layout itemLayout = new ItemLayout();

	/** Focus the first selectable child (or deferredIndex) on the next layout. */
	public boolean autoFocus;
	public int deferredIndex = -1;

	/** Focused child and its index, -1 for none. */
	public int focusIndex = -1;
	public Item selectedItem;
	private Attributes savedStyle;

	/** Offset of the content from the top of the view, 0 or less; and the height that shows, -1 to grow with the content. */
	public int scrollOffset;
	public int viewHeight = -1;

	public int firstIndex;
	public boolean active;
	public int offsetX, offsetY;

	public Container(boolean autoFocus)
	{
		this(null, autoFocus, null, -1);
	}

	public Container(String label, boolean autoFocus, Attributes style, int viewHeight)
	{
		super(label, 0, 0, style);
		this.autoFocus = autoFocus;
		this.viewHeight = viewHeight;
		itemLayout.container = this;
	}

	/** Applies a style; with screenStyle the screen paints the background, border and margins. */
	public final void applyStyle(Attributes style, boolean screenStyle)
	{
		applyStyle(style);
		if (screenStyle)
		{
			background = null;
			border = null;
			marginLeft = marginRight = marginTop = marginBottom = 0;
		}
	}

	public final Item[] getItems()
	{
		Item[] array = new Item[items.size];
		items.toArray(array);
		return array;
	}

	public final Item getItem(int index)
	{
		return (Item) items.get(index);
	}

	public final int size()
	{
		return items.size;
	}

	public void addItem(Item item)
	{
		items.add(item);
		item.parent = this;
		// A child keeps any screen it already has; if this container has none yet, the child finds
		// one through its parents later.
		if (item.cachedScreen == null) item.cachedScreen = getScreen();
		if (item.selectable)
		{
			// A selectable child makes the container selectable, interactive unless it already has
			// a mode.
			selectable = true;
			if (interactionMode == 0) interactionMode = 3;
		}
		invalidate();
	}

	public final void removeAllItems()
	{
		// Unfocuses first so the old child gets its style back and its commands leave the screen.
		focus(-1);
		items.clear();
		scrollOffset = 0;
		// The next layout then focuses a first child again.
		autoFocus = true;
		invalidate();
	}

	public boolean needsLayout()
	{
		if (!layoutValid) return true;
		for (int i = 0; i < items.size; i++)
		{
			if (getItem(i).needsLayout()) return true;
		}
		return false;
	}

	public void layoutText(int firstWidth, int nextWidth)
	{
		itemLayout.layoutItems(this, firstWidth, nextWidth);
		// Items that take the whole row reach past the widest row the layout measured.
		contentWidth = itemLayout.maxWidth;
		for (int i = 0; i < items.size; i++) contentWidth = Math.max(contentWidth, getItem(i).offset + getItem(i).width);
		contentHeight = itemLayout.totalHeight;
		// The layout's mode replaces whatever addItem set.
		interactionMode = itemLayout.interactionMode;
		selectable = interactionMode != 0;
	}

	/**
	 * Example: a view of 100 and content of 250 keep the offset within -150..0; content shorter
	 * than the view pins it at 0.
	 */
	public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		// A change of the view height may leave the offset past either end.
		if (viewHeight > 0) scrollOffset = Math.max(Math.min(0, viewHeight - contentHeight), Math.min(0, scrollOffset));
		itemLayout.paintItems(x, y + scrollOffset, leftBorder, rightBorder, g);
	}

	public final int getContentOffset()
	{
		return scrollOffset;
	}

	public final void setViewHeight(int height)
	{
		viewHeight = height;
	}

	public final void setTop(int top)
	{
		// Not clamped here; paintText clamps it.
		scrollOffset = top;
	}

	/** Focuses the child at index, or none for -1. */
	public final void focus(int index)
	{
		// Any index out of range, -1 included, clears the focus.
		if (index >= 0 && index < items.size)
		{
			select(index, getItem(index), 0);
			return;
		}
		Item old = selectedItem;
		selectedItem = null;
		focusIndex = -1;
		itemLayout.focusIndex = Integer.MAX_VALUE;
		if (old != null) unfocus(old);
	}

	/** Moves the focus to item; direction is the game action that moved it, 0 for none. */
	public final void select(int index, Item item, int direction)
	{
		Item old = selectedItem;
		selectedItem = item;
		focusIndex = index;
		itemLayout.focusIndex = index;
		// Style and commands change only when the focus moves to another item; selecting the same
		// item again still enters and scrolls.
		if (old != item)
		{
			// The old item must be unfocused before copyState replaces savedStyle, since the
			// container holds one saved style.
			if (old != null) unfocus(old);
			item.focused = true;
			// A container takes no focus look itself; its focused child does.
			savedStyle = item.copyState(item instanceof Container ? null : focusStyle(), direction);
			item.onFocus(savedStyle, true);
			MenuCanvas screen = getScreen();
			if (screen != null) screen.setCurrentItem(item);
		}
		if (item instanceof Container) ((Container) item).enter(direction);
		scrollToFocus();
		repaint();
	}

	/** The focus enters this container: on its last child from below, else on its first. */
	private void enter(int direction)
	{
		// Coming in by a direction key keeps a child that already has the focus; direction 0 picks
		// again.
		if (selectedItem != null && direction != 0) return;
		Item[] children = getItems();
		for (int k = 0; k < children.length; k++)
		{
			// UP means the focus came from below, so the search starts at the last child.
			int i = direction == Canvas.UP ? children.length - 1 - k : k;
			if (children[i].selectable)
			{
				select(i, children[i], direction);
				return;
			}
		}
	}

	private void unfocus(Item old)
	{
		old.focused = false;
		old.resetIndicator(savedStyle);
		MenuCanvas screen = getScreen();
		if (screen != null) screen.removeItemCommands(old);
	}

	/** The focus look, from the screen style (key 1); screens without one show no focus. */
	private Attributes focusStyle()
	{
		MenuCanvas screen = getScreen();
		if (screen == null || screen.definition == null) return null;
		return (Attributes) screen.definition.getValue(1);
	}

	/** Scrolls the focused child (or the area it marks) into view, and hands that area on. */
	private void scrollToFocus()
	{
		Item f = selectedItem;
		if (f == null) return;
		int top = f.position;
		int h = f.height;
		// The inner area is given in the item's content coordinates; label height, top margin and
		// contentY move it into this container's.
		if (f.boundsHeight > 0)
		{
			top += f.labelHeight + f.marginTop + f.contentY;
			h = f.boundsHeight;
		}
		// The parent container reads these to scroll to the same area, so nested views follow the
		// focus.
		contentY = top;
		boundsHeight = h;
		if (viewHeight <= 0) return;
		// An area above the view or taller than it is aligned at the view's top, one below it at
		// the bottom. Example: view 100, offset 0, area at 120 and 30 tall gives offset -50.
		if (top < -scrollOffset || h > viewHeight) scrollOffset = -top;
		else if (top + h > viewHeight - scrollOffset) scrollOffset = viewHeight - top - h;
	}

	public boolean handleKey(int keyCode, int gameAction)
	{
		Item f = selectedItem;
		// Scrolls after the child handles a key, because its inner area (such as the caret) may
		// have moved.
		if (f != null && f.handleKey(keyCode, gameAction))
		{
			scrollToFocus();
			return true;
		}
		// The layout can move the focus only where some child takes it.
		if (selectable && items.size > 0 && itemLayout.traverse(keyCode, gameAction) != null) return true;
		// Nothing to focus that way: scroll the content, a third of the view at a time.
		if (viewHeight <= 0) return false;
		int lowest = Math.min(0, viewHeight - contentHeight);
		// Example: a view of 100 scrolls 33 px; never less than 1 px.
		int step = Math.max(viewHeight / 3, 1);
		// The digit keys 2 and 8, which getGameAction may map to UP and DOWN, never scroll.
		if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 && scrollOffset < 0)
		{
			scrollOffset = Math.min(0, scrollOffset + step);
			return true;
		}
		if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && scrollOffset > lowest)
		{
			scrollOffset = Math.max(lowest, scrollOffset - step);
			return true;
		}
		return false;
	}

	public boolean handleDigitKey(int keyCode, int gameAction)
	{
		return selectedItem != null && selectedItem.handleDigitKey(keyCode, gameAction);
	}

	public boolean releaseKey(int keyCode, int gameAction)
	{
		return selectedItem != null && selectedItem.releaseKey(keyCode, gameAction);
	}

	public boolean updateContent()
	{
		boolean changed = false;
		// |= rather than ||, so every child gets its tick.
		for (int i = 0; i < items.size; i++) changed |= getItem(i).updateContent();
		return changed;
	}

	public void showNotify()
	{
		for (int i = 0; i < items.size; i++) getItem(i).showNotify();
	}

	public void hideNotify()
	{
		for (int i = 0; i < items.size; i++) getItem(i).hideNotify();
	}

	public void collapse()
	{
		for (int i = 0; i < items.size; i++) getItem(i).collapse();
	}

	/** Resolves an image path of a child against the resource root. */
	public String resolveUrl(String url, Item child)
	{
		// The child is ignored. Example: "img/a.png" becomes "/img/a.png"; paths already starting
		// with "/" stay.
		return url.startsWith("/") ? url : "/" + url;
	}
}
