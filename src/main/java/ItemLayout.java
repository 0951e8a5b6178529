import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Layout for container like StringItem·s, ImageItem·s
 */
public final class ItemLayout extends Layout
{
	/** A list of lines, each of which is a list of items */
	private ItemList rows;

	/** The current line being laid out */
	private ItemList currentRow;

	/** The horizontal position where to add the next item */
	private int lineLength;

	/** The biggest item breadth so far on the current line */
	private int lineBreadth;

	/** The position to restore when vertically traversing */
	private int savedPosition=-1;

	/** Used during layout */
	private int totalBreadth;

	/** Position the Items of this container */
	public final void layoutItems(Item parent, int maxWidth, int nextWidth)
	{
		// Initialize layout
		container = (Container) parent;
		Item[] items = container.getItems();
		this.pendingFocus = container.autoFocus;

		this.lineBreadth = 0;
		this.lineLength = 0;
		this.maxWidth = 0;
		this.totalHeight = 0;
		this.currentRow = new ItemList();
		this.rows = new ItemList();
		this.totalBreadth = 0;
		boolean selectables = false;

		// Layout each Item
		for(int i=0; i<items.length; i++)
		{
			Item item = items[i];
			if (item.selectable) selectables = true;
			layoutItem(i, item, maxWidth, nextWidth);
		}
		// Flushes the last row; closeLine returns early when it is empty, so an empty container
		// adds no row.
		closeLine(maxWidth, 0);
		// Interaction mode 3 is kept when any item is selectable, otherwise 0.
		this.interactionMode = selectables? 3: 0;
	}

	/**
	 * Lays out one item on the current row, closing the row first when the item forces a break or
	 * does not fit in the remaining length.
	 */
	private void layoutItem(int index, Item item, int maxWidth, int nextWidth)
	{
		int flags = item.alignment;
		// Flag 0x800 is cleared only while measuring, so the item reports its natural size, then
		// restored so closeLine can still see it.
		boolean expand = (flags & 0x800) == 0x800;
		// Measure the Item without the 0x800 flag
		if (expand) item.setFlags(flags^0x800);

		// Autoscroll to focused item
		if (pendingFocus && item.selectable)
		{
			focusItem(index, item);
			pendingFocus = false;
		}
		// Measure the Item dimensions
		int itemWidth = item.getPreferredWidth(maxWidth, nextWidth);
		int itemHeight = item.getPreferredHeight(maxWidth, nextWidth);

		// Restore the original flags
		if (expand) item.setFlags(flags);

		// Check for a line break required
		if (0x100 == (flags & 0x100)
				|| expand
				|| lineLength+itemSpacing+itemWidth > maxWidth)
		{
			// Rows wrap at maxWidth; an item wider than it still gets a row of its own.
			closeLine(maxWidth, flags);
		}
		// Add the Item's width
		lineLength += itemWidth;

		// Track the max breadth on the current line
		if (currentRow.size==0) lineBreadth = itemHeight;
		else
		{
			// The row breadth is the tallest item on it; the first item sets it directly, so a
			// stale value from the last row never carries over.
			if (lineBreadth < itemHeight) lineBreadth = itemHeight;
			// Add the Item separator, if not the first Item
			lineLength += itemSpacing;
		}
		// Add the Item to the current list
		currentRow.add(item);

		// Check for a line break required
		if (0x200 == (flags & 0x200)) closeLine(maxWidth, flags);
	}

	/**
	 * Fixes the positions and offsets of the items on the current row, then stores the row and
	 * starts a new empty one.
	 */
	private void closeLine(int availableWidth, int flags)
	{
		if (currentRow.size==0) return;

		int freeSpace;
		int anchor, align;

		// Calculate the total free surface of the line
		freeSpace = availableWidth - (currentRow.size-1)*itemSpacing;

		// Calculate the vertical position of this row and add its breadth
		anchor = this.totalBreadth;
		// Each row starts where the last one ended plus lineSpacing, so rows never overlap.
		this.totalBreadth += lineBreadth + lineSpacing;

		// Initialize loop variables
		Item item;
		int length, offset=0;

		// Vertical position the Items and calculate the free horizontal space
		for(int i=0; i<currentRow.size; i++)
		{
			item = (Item) currentRow.get(i);
			item.position = anchor;
			item.offset = offset;

			// Re-measure the Item with the remaining space, if requested
			if (0x800 == (flags & 0x800))
			{
				// With flag 0x800 the item is measured again with only the space left after the
				// items before it.
				length = availableWidth - offset;
				item.getPreferredWidth(length,length);
			}
			length = item.width;
			offset += length;
			freeSpace -= length;
		}
		currentRow.get(0);

		// Get the horizontal alignment flags of the current line
		offset = 0;
		// Align 2 pushes the row to the far end by all the free space and 3 centres it by half;
		// any other value keeps offset 0.
		align = flags & 3;

		switch(align)
		{
			case 2: offset = freeSpace; break;
			case 3: offset = freeSpace>>1; break;
		}
		// Find the offsets of the Item specific alignment attributes
		for(int i=0; i<currentRow.size; i++)
		{
			item = (Item) currentRow.get(i);
			item.offset = offset;
			offset += item.width + itemSpacing;

			// Place the Item at the top of the layout, if requested
			if (0x2000 == (flags&0x2000))
			{
				item.position = totalHeight;
			}
			// Do special alignment for the current line
			if (0x2000 != (flags&0x2000))
			{
				switch(flags &= 0x30)
				{
					// Adjust the line height to the Item's breadth
					case 0x20:
						item.position += this.lineBreadth -item.height;
						break;
					// Adjust the line height to the middle of the Item's breadth
					case 0x30:
						item.position += this.lineBreadth -item.height >>1;
						break;
				}
			}
		}
		// Add the current row breadth to the item total breadth
		this.totalHeight += rows.size==0? lineBreadth: lineSpacing + lineBreadth;

		// Keep track of the max Item length, as container breadth
		if (lineLength > maxWidth) this.maxWidth = lineLength;

		// Add the current row to the row list
		rows.add(currentRow);

		// Reset the current length and Breadth
		lineLength = 0;
		lineBreadth = 0;
		// A fresh list is needed because the old one is now held in rows.
		currentRow = new ItemList();
	}

	public final void paintItems(int x0, int y0, int cx0, int cx1, Graphics g)
	{
		// Save the clipping of the parent Container
		int clipX = g.getClipX();		// X of the clip
		int clipY = g.getClipY();		// Y of the clip
		int cw = g.getClipWidth();		// Width of the clip
		int ch = g.getClipHeight();		// Height of the clip

		// For every row
		for(int i=0; i<rows.size; i++)
		{
			ItemList row = (ItemList) rows.get(i);
			// For every Item
			for(int j=0; j<row.size; j++)
			{
				Item item = (Item) row.get(j);
				int x = x0 + item.offset;
				// The horizontal clip is narrowed to the item's own span so it cannot paint past
				// its neighbours.
				Layout.drawItem(item, x, y0+item.position, Math.max(cx0,x), Math.min(cx1,x+item.width), clipX, clipY, cw, ch, g);
			}
		}
	}

	/** Search for an Item to receive the focus, according to a key event */
	public final Item traverse(int keyCode, int gameActionCode)
	{
		// Nothing can take focus before any row has been laid out.
		if (this.rows.size == 0) return null;

		Item[] items = this.container.getItems();

		// With no valid focus, the first selectable item takes it.
		if (this.focusIndex >= items.length)
		{
			for(int i=0; i<items.length; i++)
			{
				if (items[i].selectable)
				{
					focusItemAt(i, items[i], gameActionCode);
					return items[i];
				}
			}
			// None can take the focus.
			return null;
		}
		Item currItem = items[this.focusIndex];

		int row = 0;
		int anchor = 0;
		for(int i=0; i<this.rows.size; i++)
		{
			ItemList line = (ItemList) this.rows.get(i);
			for(int j=0; j<line.size; j++)
			{
				Item item = (Item) line.get(j);
				if (item == currItem)
				{
					row = i;
					anchor = item.offset+ (item.width>>1);
					// Setting i past any real row count ends the outer loop as well.
					i=10000;
					break;
				}
			}
		}
		Item foundItem = null;
		// Move up to the nearest Item in a previous row
		if (Canvas.UP == gameActionCode && Canvas.KEY_NUM2 != keyCode)
		{
			// The column is saved on the first vertical move and reused, so moving up then down
			// comes back to the same column over narrow rows.
			if (this.savedPosition == -1) this.savedPosition = anchor;

			while(row > 0)
			{
				// Rows that have no selectable item are skipped until one is found or row 0 is
				// passed.
				foundItem = nearestInRow((ItemList) rows.get(--row), this.savedPosition);
				if (foundItem != null) break;
			}
		}
		// Move down to the nearest Item in a following row
		else if (Canvas.DOWN == gameActionCode && Canvas.KEY_NUM8 != keyCode)
		{
			if (this.savedPosition == -1) this.savedPosition = anchor;

			while(row < this.rows.size-1)
			{
				foundItem = nearestInRow((ItemList) rows.get(++row), this.savedPosition);
				if (foundItem != null) break;
			}
		}
		else if (Canvas.RIGHT == gameActionCode && Canvas.KEY_NUM6 != keyCode)
		{
			// Horizontal moves drop the saved column, so the next vertical move starts from the
			// new item.
			this.savedPosition = -1;
			foundItem = findNext(items, true, 1, false);
		}
		else if (Canvas.LEFT == gameActionCode && Canvas.KEY_NUM4 != keyCode)
		{
			this.savedPosition = -1;
			foundItem = findNext(items, false, 1, false);
		}

		if (foundItem != null)
		{
			// Update the focused item index
			for(int i=0; i<items.length; i++)
			{
				if (items[i] == foundItem)
				{
					focusItemAt(i, foundItem, gameActionCode);
					break;
				}
			}
			return foundItem;
		}
		// Autoscroll to the first item
		if (this.focusIndex >= items.length)
		{
			for(int i=0; i<items.length; i++)
			{
				Item item = items[i];
				if (item.selectable)
				{
					focusItemAt(i, item, gameActionCode);
					return item;
				}
			}
		}
		return foundItem;
	}

	/** Find the selectable Item of a row whose center is nearest to the given position */
	private static Item nearestInRow(ItemList row, int x)
	{
		Item best = null;
		int distance = 60000;
		Item item = null;
		for(int i=0; i<row.size; i++)
		{
			item = (Item) row.get(i);
			if (item.selectable)
			{
				int dist = x - (item.offset + (item.width>>1));
				if (dist < 0) dist = -dist;
				if (dist < distance)
				{
					distance = dist;
					best = item;
				}
			}
		}
		return best;
	}
}
