import java.util.Vector;

/**
 * One token of an XML document: 8 end of document, 16 end tag, 64 start tag, 128 text.
 */
public class Token
{
	/**
	 * One of 8, 16, 64 or 128. The constructors without a type make 128, text.
	 */
	public int type;
	/** The characters of a text token, verbatim; never null */
	public String text = "";
	/** The tag of a start token, null otherwise */
	public Element element;

	/** An empty text token. */
	public Token()
	{
		this.type = 128;
	}

	/** A text token; null text is kept as "". */
	public Token(String text)
	{
		this.type = 128;
		this.text = text==null? "": text;
	}

	/**
	 * The reader makes end of document as (8, null) and start tags as 64 with their element.
	 */
	public Token(int type, Element element)
	{
		this.type = type;
		this.element = element;
	}

	/** The tag name, null for text; EndTag overrides it. */
	public String getTagName()
	{
		return this.element==null? null: this.element.getName();
	}

	public String getName()
	{
		return getTagName();
	}

	/** The Vector of Attribute of a start tag, null otherwise. */
	public Vector getAttributes()
	{
		return this.element==null? null: this.element.getAttributes();
	}
}
