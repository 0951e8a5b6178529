public class EndTag extends Token
{
	public Element elem;
	public String text;
	public String name;

	/**
	 * A null tag is kept as an empty string, so text is never null.
	 */
	public EndTag(int type, Element element, String tag, String entity)
	{
		super(type, null);
		this.elem = element;
		this.text = tag==null? "": tag;
		this.name = entity;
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
