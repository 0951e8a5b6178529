public class EndTag extends Token
{
	public Element elem;
	public String text;
	public String name;

	/**
	 * A null text is kept as an empty string, so text is never null.
	 */
	public EndTag(int type, Element element, String text, String name)
	{
		super(type, null);
		this.elem = element;
		this.text = text==null? "": text;
		this.name = name;
	}

	public final String getTagName()
	{
		return this.name;
	}

	public String toString()
	{
		return "EndTag </"+this.name+">";
	}
}
