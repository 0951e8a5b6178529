import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Item holding a string that layoutText wraps into lines and paintText draws. paintText reads
 * lines and font, so layout must run first.
 */
public class TextElement extends Item
{
	public String text;
	public String[] lines;
	public int textColor;
	public Font font;

	public TextElement( String label, String text, Attributes att )
	{
		this( label, text, 0, att );
	}

	public TextElement( String label, String text, int flags, Attributes att )
	{
		super( label, 0, flags, att );
		this.text = text;
	}

	public final void 	setText( String text )
	{
		this.setTextWithStyle( text, null );
	}

	/**
	 * Null text clears lines. Other text keeps the previous lines until layoutText runs again.
	 */
	public final void 	setTextWithStyle( String text, Attributes att )
	{
		if( att != null )
			this.applyStyle( att );
		this.text = text;
		if( text == null )
			this.lines = null;
		this.invalidate();
	}

	public void 	paintText( int left, int top, int leftBorder, int right, Graphics g) {
		if (text != null){
			int anchor, textLineHeight, startX;
			String line;

			g.setFont(font);
			g.setColor(textColor);
			textLineHeight = font.getHeight() + lineSpacing;
			startX = 0;

			// For example, leftBorder 10 and right 110 give 60, the middle of the space past
			// the margin.
			if (centered)
			startX = leftBorder + (right - leftBorder) / 2;

			for (int i = 0; i < lines.length; i++) {
				line = lines[i];
				anchor = g.TOP | g.LEFT;

				if (rightAligned) {
					left = right;
					anchor =  g.TOP | g.RIGHT;
				} else if (centered) {
					left = startX;
					anchor = g.TOP | g.HCENTER;
				}
				g.drawString(line, left, top, anchor);
				// lines after the first start at the wrap margin
				left = leftBorder;
				top += textLineHeight;
			}
		}
	}

	/**
	 * firstWidth is the width of the first line; nextWidth goes to wrapText as the width of
	 * every later line. Height leaves out spacing after the last line: 3 lines of height 12 with
	 * spacing 2 give 3*14-2 = 40.
	 */
	public void 	layoutText( int firstWidth, int nextWidth ) {
		int tempWidth;

		if (this.text != null && this.font == null)
			this.font = Font.getDefaultFont();

		if (this.text == null){
			this.contentHeight = this.contentWidth = 0;
			return;
		}
		String[] tempLines = TextUtils.wrapText( this.text, this.font, firstWidth, nextWidth );
		int textLineHeight = font.getHeight();
		this.contentHeight = tempLines.length * (textLineHeight + this.lineSpacing)
				- lineSpacing;

		this.contentWidth = 0;
		for( int i = 0; i < tempLines.length; ++i){
			String line = tempLines[i];
			tempWidth  =  font.stringWidth(line);
			if (tempWidth > this.contentWidth)
				this.contentWidth = tempWidth;
		}

		this.lines = tempLines;
	}

	public void 	applyStyle( Attributes att )
	{
		super.applyStyle(att);
		this.textColor = att.getColor();
		this.font = att.font;
	}

	public String getTypeName()
	{
		if (interactionMode == 2)
			return "button";
		 else if (interactionMode == 1)
    		return "a";
		else
			return "p";
	}

}
