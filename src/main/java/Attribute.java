/**
 * The name, value and namespace of an attribute
 */
public final class Attribute
{
	/** The namespace prefix, "" for none */
	public String prefix;
	/** The name of the attribute (required) */
	public String name;
	/** The value of the attribute */
	public String value;

	/** Constructor */
    public Attribute(String space, String attrName, String attrValue)
    {
    	// A null namespace becomes "", so toString can compare prefix with no null check.
    	this.prefix = space==null? "": space;
    	this.name = attrName;
    	this.value = attrValue;
    }
	public final String toString()
	{
		// A prefix is shown in braces, giving {ns}name="value".
		String qname = !this.prefix.equals("")? "{"+this.prefix+"}"+this.name: this.name;
		return qname+"=\""+this.value+"\"";
	}
}
