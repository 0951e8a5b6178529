import javax.microedition.lcdui.Graphics;

/**
 * Paints an area filled with the color provided by an <code>IntProvider</code>.
 *
 */
public final class ColorFill extends Painter
{
    /**
     * The fill color.
     * Set after being resolved on first paint.
     */
    private int color;
    
    /**
     * The source used to resolve the fill color.
     */
    private IntProvider source;
    
    /**
     * Flag to indicate whether the fill color has been resolved.
     */
    private boolean resolved;
    
    /**
     * Creates a new instance of <code>ColorFill</code> with the specified <code>IntProvider</code>
     * as the source used to resolve which color to fill with.
     * 
     * @param source <code>IntProvider</code> to resolve the fill color 
     */
    public ColorFill(IntProvider source)
    {
        this.source = source;
        resolved = false;
    }

    public final void paint(int offsetX, int offsetY, int width, int height, Graphics graphics)
    {
        // lazily initialize fill color
        if (!resolved)
        {
            // The color is read once, on the first paint. Later paints reuse the stored value, so
            // changes in the provider's value no longer show.
            color = source.getValue();
            resolved = true;
            // Releases this fill's reference to the provider once the color is known.
            source = null;
        }
        graphics.setColor(color);
        graphics.fillRect(offsetX, offsetY, width, height);
    }

    public ColorFill()
    {
    }

}
