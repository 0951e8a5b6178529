import java.util.Vector;

/**
 * A start tag: its name and its attributes.
 */
public class Element
{
	private String name;
	/** Vector of Attribute, in document order */
	private Vector attributes;

	public Element(String name, Vector attributes)
	{
		this.name = name;
		// The vector is stored as given; later changes to it show through getAttributes.
		this.attributes = attributes;
	}

	public String getName()
	{
		return this.name;
	}

	public Vector getAttributes()
	{
		return this.attributes;
	}
}
