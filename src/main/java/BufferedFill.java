import javax.microedition.lcdui.Graphics;

/**
 * Paints an area with a solid, filled color.
 *
 */
public final class BufferedFill extends Painter
{
    /**
     * The color used to fill.
     */
    private int fillColor;
    
    /**
     * A single line of pixels in the fill color, repeated for every row drawn.
     */
    private int[] pixels;
    
    /**
     * The width the pixel buffer was built for.
     */
    private int bufferWidth;
    
    /**
     * Creates a new instance of <code>BufferedFill</code> with the specified fill color.
     * 
     * @param fillColor the fill color
     */
    public BufferedFill(int fillColor)
    {
        this.fillColor = fillColor;
    }
    
    /**
     * Paints an area with the specified RGB color.
     */
    public final void paint(int xOffset, int yOffset, int width, int height, Graphics g)
    {
        int[] pixels = null;
        int drawWidth = width;
        int drawHeight = height;
        // The color is ARGB and drawRGB below processes alpha, so the top byte sets the
        // transparency and alpha 0 draws nothing.
        int colorToDraw = fillColor;
        // re-initialize pixel array if other area is drawn
        if (width != bufferWidth)
        {
            // The buffer depends only on width, since fillColor never changes. bufferWidth starts
            // at 0 and release resets it, so the next nonzero width rebuilds it.
            bufferWidth = width;
            // fill shared buffer
            pixels = new int[width];
            int k = pixels.length - 1;
            while (k >= 0)
            {
                pixels[k] = colorToDraw;
                k--;
            }
            this.pixels = pixels;
        }
        else
        {
            pixels = this.pixels;
        }
        
        if (xOffset < 0)
        //cut off what is on the left
        {
            // For example, xOffset -5 with width 20 draws 15 pixels from x 0. The buffer still
            // holds 20, so reading the first 15 stays in range.
            drawWidth += xOffset;
            xOffset = 0;
        }
        if (drawWidth <= 0)
        {
            return;
        }
        
        if (yOffset < 0)
        //cut off what is on the top
        {
            drawHeight += yOffset;
            yOffset = 0;
        }
        
        if (drawHeight <= 0)
        {
            return;
        }
        
        // a scan length of 0 repeats the single buffered line for every row
        g.drawRGB(pixels, 0, 0, xOffset, yOffset, drawWidth , drawHeight , true);
    }

    /**
     * Frees the memory of the image buffer.
     */
    public final void release()
    {
        pixels = null;
        bufferWidth = 0;
    }

    public BufferedFill()
    {
    }

}
