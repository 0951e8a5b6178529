/**
 * A Token holding text, built either empty or from a given string.
 */
public final class TextNode extends Token
{
	public TextNode()
	{
	}
	public TextNode(String text)
	{
		super(text);
	}
}
