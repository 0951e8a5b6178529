import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * An ExpandableItem lets the user preview the item content, albeit limited
 * screen space.
 */
public final class ExpandableItem extends AlertItem {
    /**
     * Extra horizontal space to show the arrow graphic.
     */
    private int arrowSize = 5;

    /**
     * The arrow top as relative offset from the item's top position.
     */
    private int arrowY;

    /**
     * The height available for the arrow graphic.
     */
    private int arrowHeight = 5;

    /**
     * The container showing the full content.
     */
    private Container preview;

    /**
     * True when the whole content is shown.
     */
    private boolean showing;

    /**
     * True when the whole content can be shown.
     */
    public boolean expanded;

    /**
     * The command dispatched to the owner form when the item is fired.
     */
    public final Command command;


    /**
     * Default constructor creates the item using the content font and
     * foreground color.
     */
    public ExpandableItem(Command cmd, Item content, Attributes style) {
        super(null, cmd.getLabel(), null, style);
        // Mode 0 disables both showing the content and firing the command in handleKey.
        this.interactionMode = 3;
        this.command = cmd;
        this.content = content;
        // The preview shows the full content beside the item while it is shown.
        this.preview = new Container(true);
        preview.addItem(content);
    }

    /**
     * Adjust the horizontal offset to show the arrow graphic while
     * expanded.
     */
    public void setPosition(int leftSpace, int topSpace) {
        if (expanded) {
            // While expanded the item starts arrowSize plus padding further left and up, and its
            // width grows by the same amount after layout.
            leftSpace -= arrowSize + padding;
            topSpace  -= arrowSize + padding;
        }
        super.setPosition(leftSpace, topSpace);
        if (expanded) {
            this.width += arrowSize + padding;
            // A taller arrow raises the line height; otherwise the arrow is centred, e.g. line 12
            // and arrow 8 give an offset of 2.
            if (arrowHeight > lineHeight) {
                lineHeight = arrowHeight;
            } else {
                arrowY = (lineHeight - arrowHeight) / 2;
            }
        }
    }

    /**
     * Add the arrow graphic after the label and, while showing, the full
     * content beside it within the clip area.
     */
    public void paint(int x, int y, int left, int right, Graphics g) {
        super.paint(x, y, left, right, g);
        if (expanded) {
            int leftEdge = right - arrowSize;
            int arrowTop = y + arrowY;
            g.fillTriangle(leftEdge, arrowTop,
                           right, arrowTop + arrowHeight / 2,
                           leftEdge, arrowTop + arrowHeight);
            if (showing) {
                int clipX = g.getClipX();
                int clipWidth = g.getClipWidth();
                int topSpace = g.getClipY() - 1;
                int clipHeight = g.getClipHeight();
                // The preview may take at most two thirds of the clip width.
                int maxWidth = clipWidth * 2 / 3;
                int previewWidth = preview.layout(maxWidth, maxWidth);
                int previewHeight = preview.height;
                int rightSpace = clipX + clipWidth;
                int bottomSpace = topSpace + clipHeight;

                int afterArrow = right + padding;
                int previewX;
                // The preview goes right of the arrow if it fits, else against the clip's right
                // edge if that keeps over 10 pixels past left, else left of the item but not
                // beyond the clip.
                if (afterArrow + previewWidth < rightSpace) {
                    previewX = afterArrow;
                } else if (rightSpace - previewWidth > left + 10) {
                    previewX = rightSpace - (previewWidth + 1);
                } else {
                    previewX = Math.max(left - previewWidth, clipX);
                }

                int previewY = y;
                // A preview that would overrun the clip bottom is moved up by the excess, but
                // never above the clip top.
                if ((previewY + previewHeight) > bottomSpace) {
                    previewY -= previewY + previewHeight - bottomSpace;
                    if (previewY < topSpace) {
                        previewY = topSpace;
                    }
                }

                preview.offsetX = previewX - left;
                preview.offsetY = previewY - y;
                preview.setViewHeight(clipHeight);
                preview.paint(previewX, previewY, previewX, previewX + previewWidth, g);
            }
        }
    }

    /**
     * While the content is shown, left closes it and other keys go to the
     * content, which closes it when it does not handle them. Otherwise fire
     * or right shows the content of an expanded item, and fire dispatches
     * the command of a collapsed one.
     */
    public boolean handleKey(int keyCode, int action) {
        if (showing) {
            // While shown, any key is consumed; left, or a key the preview does not handle, closes
            // it.
            boolean close = action == Canvas.LEFT ||
                !preview.handleKey(keyCode, action);
            if (close) {
                setShowing(false);
            }
            return true;
        } else if (expanded && this.interactionMode != 0) {
            if (action == Canvas.FIRE ||
                    action == Canvas.RIGHT) {
                setShowing(true);
                return true;
            }
        } else if (action == Canvas.FIRE &&
                    this.interactionMode != 0) {
            MenuCanvas owner = this.getScreen();
            owner.dispatchCommand(command);
            return true;
        }
        return false;
    }

    /**
     * Sets if the full content is being showed. The layout adjusts
     * accordingly.
     */
    private void setShowing(boolean showing) {
        this.showing = showing;
        if (showing) {
            // The preview is laid out again on open so it fits the current content width.
            preview.layout(getContentWidth(), 0);
        } else if (preview != null) {
            preview.focus(0);
            preview.setTop(0);
        }
    }

    /**
     * Sizes the arrow graphic after the font.
     */
    public void applyStyle(Attributes style) {
        super.applyStyle(style);
        // The arrow is sized to the font height so it matches the label line.
        arrowSize = font.getHeight();
        arrowHeight = arrowSize;
    }

   /**
    * Updates the content, including the full content while it is shown.
    */
    public boolean updateContent() {
        boolean updated = super.updateContent();
        if (showing && hasContent) {
            updated |= preview.updateContent();
        }
        return updated;
    }

    /**
     * Reset the item's state when collapsed.
     */
    public void collapse() {
        // The preview is collapsed only when expanded, since preview is used only in that state.
        if (expanded) {
            preview.collapse();
            if (showing) {
                setShowing(false);
            }
        }
        super.collapse();
    }
}
