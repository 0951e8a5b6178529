import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An hh:mm entry, like a MIDP DateField in TIME mode. The digit keys type the four digits; the
 * text keeps its placeholder until a valid time is complete, then shows it, and value holds it
 * as a Date of that time of day.
 */
public final class TimeField extends TextElement
{
	private final TimeZone zone;
	private final StringBuffer typed = new StringBuffer();

	public TimeField(String label, int mode, TimeZone zone, Attributes style)
	{
		super(label, null, 3, style);
		// A null zone means the device's default zone.
		this.zone = zone == null ? TimeZone.getDefault() : zone;
	}

	public final boolean handleKey(int keyCode, int gameAction)
	{
		// Only digit keys are taken, and other keys go back to the caller. KEY_NUM0 to KEY_NUM9
		// equal the characters '0' to '9', so the cast appends the digit.
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) return false;
		typed.append((char) keyCode);
		if (typed.length() == 4)
		{
			int hours = Integer.parseInt(typed.toString().substring(0, 2));
			int minutes = Integer.parseInt(typed.toString().substring(2));
			if (hours < 24 && minutes < 60)
			{
				Calendar time = Calendar.getInstance(zone);
				// Starting from the epoch makes the value independent of today's date; only hour
				// and minute are set, in the field's zone.
				time.setTime(new java.util.Date(0));
				time.set(Calendar.HOUR_OF_DAY, hours);
				time.set(Calendar.MINUTE, minutes);
				value = time.getTime();
				setText(typed.toString().substring(0, 2) + ":" + typed.toString().substring(2));
				notifyChanged();
			}
			// The buffer is emptied whether or not the time was valid, so "2460" is dropped and
			// typing starts over.
			typed.setLength(0);
		}
		repaint();
		return true;
	}

	/** While digits are being typed they show over the placeholder. */
	public final void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		if (typed.length() == 0)
		{
			super.paintText(x, y, leftBorder, rightBorder, g);
			return;
		}
		char[] shown = "hh:mm".toCharArray();
		// Typed digit i goes to position i, skipping the colon from i = 2 on: "083" shows "08:3m".
		for (int i = 0; i < typed.length(); i++) shown[i < 2 ? i : i + 1] = typed.charAt(i);
		g.setFont(font);
		g.setColor(textColor);
		g.drawChars(shown, 0, shown.length, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
