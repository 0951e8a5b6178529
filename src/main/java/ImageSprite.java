/*
 * Paints an optional solid background and then an image, loaded from a path on the first paint and
 * placed in a rectangle by an anchor alignment plus a fixed offset. paint turns the alignment into
 * a point inside the rectangle and draws with that same anchor. unloadImage drops the image so
 * that the next paint loads it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Painter {
	private int color;
	private int alignment;
	private String imagePath;
	private Image image;
	private int offsetX;
	private int offsetY;
	private boolean centered;
	private boolean imageLoaded;
	
	public ImageSprite(int backColor, String myImagePath, int myAlignment, int myOffsetX, int myOffsetY) {
		color = backColor;
		imagePath = myImagePath;
		alignment = myAlignment;
		offsetX = myOffsetX;
		offsetY = myOffsetY;
		
		// Only the exact HCENTER|VCENTER pair counts as centred; any other combination goes
		// through the per-axis branch in paint.
		centered = (alignment == (Graphics.HCENTER | Graphics.VCENTER))?true:false;

	}
		
	public final void paint(int x, int y, int width, int height, Graphics g) {
		int px, py;
		
		// the image is loaded lazily on the first paint
		if (imageLoaded == false) {
			try {
				image = Labels.loadImage(imagePath, false);
			} catch (IOException ex) {
			}
			// The flag is set even when loading threw, so a failed load leaves image null and is
			// not retried until unloadImage.
			imageLoaded = true;
		}
		if (color != -1) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		px = x + offsetX;
		py = y + offsetY;
		
		
		if (image != null) {
			if (centered) {
				// automatic centering
				// increment position
				px += width/2;
				py += height/2;
				
				g.drawImage(image, px, py, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// use specific alignments
				if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
					// Example: alignment HCENTER|TOP, x 10, width 100, offsetX 0 gives px 60 with
					// an HCENTER anchor, so the image's middle sits at the rectangle's middle.
					px += width/2;
				} else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
					px += width;
				}
				if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {
					py += height/2;
				} else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
					py += height;
				}
				g.drawImage(image, px, py, alignment);					
			}
		}

	}
	
	public final void unloadImage() {
		if (imagePath != null) {
			imageLoaded = false;
			image = null;
		}
	}

	public ImageSprite() {}

}
