/*
 * Holds items on a menu canvas and passes item changes to a listener later. queueItem stores
 * changed items under a lock on the queue, and hasPendingUpdates drains them in order, calling the
 * listener once for each run of repeated items.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * A form made of items shown on a menu canvas, which can queue item
 * changes for its listener.
 */
public final class ItemForm extends MenuCanvas {
    public ItemListener itemListener;
    private ItemList pendingItems;

    public ItemForm(String title, Attributes lightStyle) {
        this(title, null, lightStyle);
    }

    private ItemForm(String title, Item[] contents, Attributes lightStyle) {
        super(title, lightStyle, true);
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                this.menu.addItem(contents[i]);
            }
        }
    }

    public int appendItem(Item item) {
        return insertItem(item, null);
    }

    /**
     * Returns the new item's index, which is the last menu position. The item's screen is set
     * before it joins the menu, and options, when given, are applied after it is added.
     */
    public int insertItem(Item item, Attributes options) {
        item.cachedScreen = this;
        this.menu.addItem(item);
        if (options != null) {
            item.applyStyle(options);
        }
        if (isShown()) {
            repaint();
        }
        return this.menu.size() - 1;
    }

    public String getScreenName() {
        return "form";
    }

    /**
     * Changes are dropped while no listener is set, and the queue is created on first use.
     */
    public void queueItem(Item item) {
        if (itemListener != null) {
            if (pendingItems == null) {
                pendingItems = new ItemList();
            }
            synchronized (pendingItems) {
                pendingItems.add(item);
            }
        }
    }

    /**
     * Takes items from the head and skips an item equal to the one just delivered, so queuing A,
     * A, B reports A then B. The listener runs outside the lock.
     */
    private void flushPending() {
        if (pendingItems != null && itemListener != null) {
            Item last = null;
            while (pendingItems.size > 0) {
            	Item entry;
                synchronized (pendingItems) {
                    entry = (Item) pendingItems.removeAt(0);
                }
                if (entry != last) {
                    itemListener.onItemChanged(entry);
                    last = entry;
                }
            }
        }
    }

    public boolean hasPendingUpdates() {
        boolean updated = false;
        if (itemListener != null && pendingItems != null &&
                pendingItems.size > 0) {
            flushPending();
            updated = true;
        }
        // The non-short-circuit or lets the superclass check run even after a flush.
        return updated | super.hasPendingUpdates();
    }
}
