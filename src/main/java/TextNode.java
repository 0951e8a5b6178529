/**
 * A text element made from an optional string.
 */
public final class TextNode extends TextElement
{
	public TextNode()
	{
	}
	public TextNode(String text)
	{
		super(text);
	}
}
