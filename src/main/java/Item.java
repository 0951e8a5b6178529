import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget: style, layout, painting, keys, focus and item commands. A subclass lays
 * out and paints its content in layoutText and paintText; the item adds the label above, the
 * margins, the background and the border around it.
 */
public abstract class Item
{
	/** Label shown above the content, if any. */
	public String label;
	private String[] labelLines;
	public int labelHeight;

	/** Style applied last, and the constructor's style until the first layout applies it. */
	public Attributes style;
	private Attributes pendingStyle;
	public Painter background;
	public ItemOwner border;
	public int marginLeft, marginRight, marginTop, marginBottom;

	/** Screen that shows the item; when null it is found through the parents. */
	public MenuCanvas cachedScreen;
	public Item parent;

	/** Item commands, shown on the screen while the item has the focus, and who receives them. */
	public ItemList commands;
	public CommandDelegate listener;
	public Command defaultCommand;

	public boolean layoutValid;
	/** True while the item has the focus. */
	public boolean focused;
	public boolean selectable;
	/** Text alignment from the layout bits: 3 centred, 2 right. */
	public boolean centered, rightAligned;
	/** Layout bit 0x800: the item takes the whole width offered. */
	public boolean expand;
	public boolean hasContent;

	/** Size of the whole item, and of its content, after layout. */
	public int width, height;
	public int contentWidth, contentHeight;
	public int padding = 2, bottomPadding = 2, hSpace = 2, vSpace = 2;
	public int lineSpacing, lineHeight;

	/** Layout bits, as the MIDP Item.LAYOUT_* constants. */
	public int alignment;
	/** 0 plain, 1 link, 2 button, 3 interactive; 0 takes no focus. */
	public int interactionMode;

	/** Place in the parent's content, set by its layout, and where it was painted last. */
	public int position, offset, posX, posY;
	/** Horizontal offset of the content inside the item. */
	public int x;
	/** Area inside the content (such as the caret line) that scrolling keeps in view. */
	public int contentX, contentY, boundsWidth, boundsHeight;
	public int minWidth, minHeight;
	public Item content;
	public Object value;

	private int lastFirstWidth = -1, lastNextWidth = -1;

	public Item(String label, int layout, int mode, Attributes style)
	{
		this.label = label;
		this.alignment = layout;
		this.interactionMode = mode;
		this.selectable = mode != 0;
		// Applied on the first layout: subclass fields are not set up while this constructor runs.
		this.pendingStyle = style;
	}

	public abstract void layoutText(int firstWidth, int nextWidth);

	public abstract void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g);

	/** Lays out the label and the content within the widths given, and returns the item width. */
	public int layout(int firstWidth, int nextWidth)
	{
		// Applied before measuring so the style's margins count.
		applyPendingStyle();
		lastFirstWidth = firstWidth;
		lastNextWidth = nextWidth;
		int hPad = marginLeft + marginRight;
		int labelWidth = 0;
		labelLines = null;
		labelHeight = 0;
		if (label != null && label.length() > 0)
		{
			Font f = Font.getDefaultFont();
			// The label is painted above the margins and background, so it wraps at the full
			// widths.
			labelLines = TextUtils.wrapText(label, f, firstWidth, nextWidth);
			labelHeight = labelLines.length * f.getHeight();
			for (int i = 0; i < labelLines.length; i++) labelWidth = Math.max(labelWidth, f.stringWidth(labelLines[i]));
		}
		// The content hook may raise width and height as minimums of the content size.
		width = height = 0;
		// Example: a width of 176 with margins of 2 and 2 leaves 172 for the content.
		layoutText(firstWidth - hPad, nextWidth - hPad);
		// Example: content 100, margins 4 and label 120 give a width of 120.
		width = Math.max(Math.max(width, contentWidth) + hPad, labelWidth);
		height = Math.max(height, contentHeight) + marginTop + marginBottom + labelHeight;
		if ((alignment & 0x800) != 0 && width < firstWidth) width = firstWidth;
		layoutValid = true;
		return width;
	}

	/** True when the item must be laid out again before it is measured or painted. */
	public boolean needsLayout()
	{
		return !layoutValid;
	}

	public final int getPreferredWidth(int firstWidth, int nextWidth)
	{
		// Sizes hold only for the widths they were laid out at, so a change of width lays out
		// again.
		if (needsLayout() || firstWidth != lastFirstWidth || nextWidth != lastNextWidth) layout(firstWidth, nextWidth);
		return width;
	}

	public final int getPreferredHeight(int firstWidth, int nextWidth)
	{
		getPreferredWidth(firstWidth, nextWidth);
		return height;
	}

	public int getContentWidth()
	{
		return contentWidth;
	}

	/** Paints the label, then the background, the border and the content below it. */
	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		// Before the first layout the last widths are -1, so the span between the borders is used.
		if (needsLayout()) layout(lastFirstWidth < 0 ? rightBorder - leftBorder : lastFirstWidth,
				lastNextWidth < 0 ? rightBorder - leftBorder : lastNextWidth);
		if (labelLines != null)
		{
			Font f = Font.getDefaultFont();
			g.setFont(f);
			g.setColor(0);
			for (int i = 0; i < labelLines.length; i++) g.drawString(labelLines[i], x, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
			y += labelHeight;
		}
		// Background and border cover the item below the label.
		int h = height - labelHeight;
		if (background != null) background.paint(x, y, width, h, g);
		// One less than the size, as Graphics.drawRect covers width + 1 by height + 1 pixels.
		if (border != null) border.paint(x, y, width - 1, h - 1, g);
		paintText(x + marginLeft + this.x, y + marginTop, leftBorder + marginLeft, rightBorder - marginRight, g);
	}

	private void applyPendingStyle()
	{
		if (pendingStyle != null) applyStyle(pendingStyle);
	}

	/** Takes the colours, margins, border, background and layout bits of a style. */
	public void applyStyle(Attributes att)
	{
		pendingStyle = null;
		// Compared before the fields are overwritten: only a new font, layout bits or margins lay
		// out again; the first style always does. Other changes only repaint.
		boolean resized = style == null || att.font != style.font || att.layoutFlags != alignment
				|| att.paddingLeft != marginLeft || att.paddingRight != marginRight
				|| att.paddingTop != marginTop || att.paddingBottom != marginBottom;
		style = att;
		background = att.background;
		border = att.border;
		marginLeft = att.paddingLeft;
		marginRight = att.paddingRight;
		marginTop = att.paddingTop;
		marginBottom = att.paddingBottom;
		alignment = att.layoutFlags;
		centered = (alignment & 3) == 3;
		rightAligned = (alignment & 3) == 2;
		expand = (alignment & 0x800) != 0;
		if (resized) invalidate();
		else repaint();
	}

	/** Sets the layout bits; the next measure lays the item out again. */
	public final void setFlags(int flags)
	{
		alignment = flags;
		// Neither the parent nor the screen is told, unlike invalidate.
		layoutValid = false;
	}

	public void setPosition(int x, int y)
	{
		offset = x;
		position = y;
	}

	/** Focus hook: applies the focus style and returns the style to restore later. */
	public Attributes copyState(Attributes indicator, int state)
	{
		// A pending style is applied first, so the style returned is the real one and not null.
		applyPendingStyle();
		Attributes previous = style;
		// With no indicator the style stays; the current one is still returned.
		if (indicator != null) applyStyle(indicator);
		return previous;
	}

	/** Focus-lost hook: restores the style copyState returned. */
	public void resetIndicator(Attributes indicator)
	{
		if (indicator != null) applyStyle(indicator);
	}

	/** Called when the item takes the focus, after copyState. */
	public void onFocus(Attributes focusStyle, boolean focused)
	{
	}

	/** The screen was shown or hidden. */
	public void showNotify()
	{
	}

	public void hideNotify()
	{
	}

	public boolean handleKey(int keyCode, int gameAction)
	{
		return false;
	}

	public boolean handleDigitKey(int keyCode, int gameAction)
	{
		return false;
	}

	public boolean releaseKey(int keyCode, int gameAction)
	{
		return false;
	}

	/** Periodic tick from the update thread; true asks for a repaint. */
	public boolean updateContent()
	{
		return false;
	}

	/** Returns the item to its first state. */
	public void collapse()
	{
		if (content != null) content.collapse();
	}

	public String getLabel()
	{
		return label;
	}

	/** The screen showing this item, through its parents when it has none of its own. */
	public MenuCanvas getScreen()
	{
		Item item = this;
		while (item.cachedScreen == null && item.parent != null && item.parent != item) item = item.parent;
		return item.cachedScreen;
	}

	/** Tells the form that the user changed this item. */
	public void notifyChanged()
	{
		MenuCanvas screen = getScreen();
		// Only an ItemForm takes changes; on other screens nothing happens.
		if (screen instanceof ItemForm) ((ItemForm) screen).queueItem(this);
	}

	public void repaint()
	{
		MenuCanvas screen = getScreen();
		if (screen != null && screen.isShown()) screen.repaint();
	}

	/** The size may have changed: lay this item and its parents out again. */
	public void invalidate()
	{
		layoutValid = false;
		// Climbs only while parents are still valid, so a chain already marked stops early.
		if (parent != null && parent != this && parent.layoutValid) parent.invalidate();
		repaint();
	}

	/** The caret or the content moved. */
	public void updateAppearance()
	{
		repaint();
	}

	/** Adds an item command; while the item has the focus the screen shows it at once. */
	public void addCommand(Command c)
	{
		// Made only when the first command comes, with room for 2.
		if (commands == null) commands = new ItemList(2);
		if (!commands.contains(c)) commands.add(c);
		MenuCanvas screen;
		// setCurrentItem refreshes the commands the screen shows.
		if (focused && (screen = getScreen()) != null) screen.setCurrentItem(this);
	}

	/** Takes the command out of the item's list, so that the add that follows places it afresh. */
	public void removeCommand(Command c)
	{
		// The screen's commands are not refreshed here.
		if (commands != null) commands.remove(c);
	}
}
