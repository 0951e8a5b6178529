/*
 * Describes one styled element: its box (position, size, padding, border width), layout flags, a
 * width limit, font, colour, background painter, border, and extra per-element values. The extra
 * values sit in two parallel arrays and are found by scanning for a matching key. The typed
 * getters return null when there is no key array or no key matches. getInt and getColor read a
 * provider at call time when one is present, so the value can change between calls.
 */
import javax.microedition.lcdui.Font;

public final class Attributes {

	static {
		new Boolean( true );
	}

	public final static Boolean FALSE = new Boolean( false );

	public int x;
	public int y;
	public int width;
	public int height;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	public int borderWidth;

	public int layoutFlags;
	/**
	 * Set once in the constructor, unlike the public box fields above it, which can be changed
	 * after construction.
	 */
	public final int maxWidth;
	public final Font font;
	public final int defaultColor;
	private final IntProvider colorProvider;

	public final ItemOwner border;
	/**
	 * Parallel to values: keys[i] names values[i], so values must be at least as long as keys.
	 */
	private final short[] keys;
	private final Object[] values;
	public String screenName;

	public final Painter background;

	public Attributes( int x, int y, int width, int height, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom,
			int borderWidth, int layoutFlags, int maxWidth, int defaultColor, Font font, Painter background, ItemOwner border,
			short[] keys, Object[] values )
	{
		// No colour provider is given, so getColor returns defaultColor.
		this( x, y, width, height, paddingLeft, paddingRight, paddingTop, paddingBottom, borderWidth, layoutFlags, maxWidth,
				defaultColor, null, font, background, border, keys, values );
	}

	public Attributes( int x, int y, int width, int height, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom,
			int borderWidth, int layoutFlags, int maxWidth, int defaultColor, IntProvider colorProvider, Font font,
			Painter background, ItemOwner border, short[] keys, Object[] values )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.paddingTop = paddingTop;
		this.paddingBottom = paddingBottom;
		this.borderWidth = borderWidth;
		this.layoutFlags = layoutFlags;
		this.maxWidth = maxWidth;
		this.defaultColor = defaultColor;
		this.colorProvider = colorProvider;
		this.font = font;
		this.background = background;
		this.border = border;
		this.values = values;
		this.keys = keys;
	}

	public final String 	getString( int id ) {
		if (keys == null)
			return null;

		// The first matching key wins, so a later duplicate key can never be read.
		for( int i = 0; i < keys.length; ++i ) {
			if (keys[i] == id)
				return values[i] == null ? null : values[i].toString();
		}
		return null;
	}

	public final Object 	getValue( int id ) {
		if( keys == null )
			return null;

		for( int i = 0; i < keys.length; ++i ) {
			if( keys[i] == id )
				return values[i];
		}
		return null;
	}

	public final Integer getInt(int id) {
		if (keys == null)
			return null;

		for( int i = 0; i < keys.length; ++i ){
			if( keys[i] == id ) {
				Object o = values[i];
				// A stored value must be an Integer or an IntProvider. Any other type makes the
				// cast throw ClassCastException.
				if( o instanceof IntProvider )
					return ( (IntProvider) o ).getValue();
				else
					return (Integer) o;
			}
		}
		return null;
	}

	public final Boolean getBoolean(int id) {
		if (keys == null)
			return null;

		// Throws ClassCastException if the matched value is not a Boolean. A null value returns
		// null, the same as a missing key.
		for( int i = 0; i < keys.length; ++i )
			if (keys[i] == id)
				return (Boolean) values[i];

		return null;
	}

	public final void 	releaseBackground() {
		// Does nothing when there is no background.
		if( this.background != null )
			this.background.release();
	}

	/**
	 * A colour provider, when given, overrides defaultColor and is read on every call.
	 */
	public final int 	getColor() {
		if( this.colorProvider != null )
			return this.colorProvider.getValue();
		else
			return defaultColor;
	}

}
