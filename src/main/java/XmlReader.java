import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A minimal XML tokenizer with one token of lookahead. Text is returned verbatim (no
 * entities), declarations and comments are skipped, and end of document is sticky.
 */
public class XmlReader
{
	private Reader in;
	/** The current character, -1 at end of input */
	private int ch;
	private int line = 1;
	private int col = 0;
	private Token peeked = null;
	/** The end tag that follows an empty element <X/> */
	private Token pendingEnd = null;

	public XmlReader(Reader reader) throws IOException
	{
		this.in = reader;
		// Primes ch with the first character; every method starts on an unconsumed ch.
		read();
	}

	/** Returns the next token without consuming it. */
	public Token peekToken() throws IOException
	{
		if (peeked == null)
			peeked = readToken();
		return peeked;
	}

	/** Returns the next token and consumes it. */
	public Token nextToken() throws IOException
	{
		Token t = peekToken();
		peeked = null;
		return t;
	}

	private void read() throws IOException
	{
		ch = in.read();
		// col counts characters on the line: it is 0 after a newline, so the next character is
		// column 1.
		if (ch == '\n')
		{
			line++;
			col = 0;
		}
		else
			col++;
	}

	private Token readToken() throws IOException
	{
		// The end tag queued by <X/> comes right after its start tag, before any more input is
		// read.
		if (pendingEnd != null)
		{
			Token t = pendingEnd;
			pendingEnd = null;
			return t;
		}
		// This loops again only after skipping a declaration or a comment.
		while (true)
		{
			// Each call at end of input makes a new type 8 token, so end of document repeats.
			if (ch == -1)
				return new Token(8, null);
			if (ch != '<')
				return readText();
			read();
			if (ch == '/')
			{
				read();
				String name = readName();
				// Space is allowed before the '>', as in </X >.
				skipSpace();
				expect('>');
				return new EndTag(16, null, null, name);
			}
			// <?...?>, such as the XML declaration, is skipped.
			if (ch == '?')
				skipPast("?>");
			else if (ch == '!')
			{
				read();
				// A comment must start with two dashes; other <! forms, such as DOCTYPE, end at
				// the first '>'.
				if (ch == '-')
				{
					read();
					expect('-');
					skipPast("-->");
				}
				else
					skipPast(">");
			}
			else
				return readStartTag();
		}
	}

	/** Everything up to the next '<' or the end of input. */
	private Token readText() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// Whitespace between tags also comes back as a text token.
		while (ch != -1 && ch != '<')
		{
			sb.append((char)ch);
			read();
		}
		return new TextNode(sb.toString());
	}

	/** Reads the name and attributes after '<'; <X/> also queues the end tag. */
	private Token readStartTag() throws IOException
	{
		String name = readName();
		Vector attributes = new Vector(4, 4);
		while (true)
		{
			skipSpace();
			if (ch == '>')
			{
				read();
				break;
			}
			if (ch == '/')
			{
				read();
				expect('>');
				pendingEnd = new EndTag(16, null, null, name);
				break;
			}
			// This names the tag in the error instead of letting readName fail with no name at '<'
			// or at end of input.
			if (ch == -1 || ch == '<')
				throw error("Unterminated tag <"+name);
			String attrName = readName();
			skipSpace();
			expect('=');
			skipSpace();
			int quote = ch;
			if (quote != '"' && quote != '\'')
				throw error("Missing quote after "+attrName+"=");
			read();
			StringBuffer value = new StringBuffer();
			// The value ends only at its own quote, so the other quote and '>' may occur in it;
			// entities stay undecoded.
			while (ch != quote)
			{
				if (ch == -1)
					throw error("Unterminated value of "+attrName);
				value.append((char)ch);
				read();
			}
			read();
			attributes.addElement(new Attribute(null, attrName, value.toString()));
		}
		return new Token(64, new Element(name, attributes));
	}

	/** A tag or attribute name; it ends at space, '=', '/', '<', '>', quote or end of input. */
	private String readName() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		while (ch != -1 && !isSpace(ch) && ch != '=' && ch != '/' && ch != '<' && ch != '>'
				&& ch != '"' && ch != '\'')
		{
			sb.append((char)ch);
			read();
		}
		if (sb.length() == 0)
			throw error("Name expected");
		return sb.toString();
	}

	/** Skips characters up to and including end. */
	private void skipPast(String end) throws IOException
	{
		// Keeps the last end.length() characters and tests after each one, so "-->" is found even
		// when more dashes come before it.
		StringBuffer tail = new StringBuffer();
		while (true)
		{
			if (ch == -1)
				throw error("Missing "+end);
			tail.append((char)ch);
			if (tail.length() > end.length())
				tail.deleteCharAt(0);
			read();
			if (tail.toString().equals(end))
				return;
		}
	}

	private void skipSpace() throws IOException
	{
		while (isSpace(ch))
			read();
	}

	private void expect(int c) throws IOException
	{
		if (ch != c)
			throw error("'"+(char)c+"' expected");
		read();
	}

	private static boolean isSpace(int c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private ParseException error(String msg)
	{
		// line and col give the position of the character that stopped the parse.
		return new ParseException(msg, null, line, col);
	}
}
