import javax.microedition.lcdui.Graphics;

/**
 * This class renders a rectangular border with a given color and thickness.
 *
 */
public final class RectBorder extends ItemOwner {
  private int color;

  public RectBorder(int borderColor, int borderThickness) {
    color = borderColor;
    thickness = borderThickness;
  }

  public final void paint(int offsetx, int offsety, int areawidth,
                          int areaheight, Graphics g) {
    g.setColor(color);
    g.drawRect(offsetx, offsety, areawidth, areaheight);
    if (thickness > 1) {
      // if border thickness > 1, draw one inner rectangle per extra pixel
      int i = thickness - 1;
      // The outer rectangle is drawn first, then one rectangle per extra pixel, inset by i.
      // Thickness 3 adds insets 2 and 1, each 2*i narrower and shorter.
      for (; i > 0; i--) {
        g.drawRect(offsetx + i, offsety + i, areawidth - 2 * i,
                   areaheight - 2 * i);
      }
    }
  }

  public RectBorder() {
  }
}
