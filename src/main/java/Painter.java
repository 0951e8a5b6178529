import javax.microedition.lcdui.Graphics;

/**
 * Base class for objects that paint a rectangular part of the screen.
 * Subclasses implement a specific way to draw, e.g. a fill, a border or another graphic effect.
 * The dimensions of the area being drawn are passed to the paint method.
 * Classes that keep state should override <code>release()</code> to free it.
 */

public abstract class Painter 
{
    public int tag;

    /**
     * Returns whether this painter is active; always false here.
     */
    public static boolean isActive()
    {
        // Static, so it answers for the class rather than for a given painter: every caller gets
        // false, whatever subclass it holds.
        return false;
    }
    
    /**
     * Paint this graphic element on the given Graphics object in the given coordinates.
     *
     * @param xOffset the x offset to draw at
     * @param yOffset the y position to draw at
     * @param width the width of the drawable area
     * @param height the height of the drawable area
     * @param g the Graphics
     */
    public abstract void paint(int xOffset, int yOffset, int width, int height, Graphics g);
    
    /**
     * Releases this instance's internal state.
     * Subclasses override this method to free any state that should not be kept.
     */
    public void release()
    {
    }
    
  
}
