import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextFieldItem extends TextElement implements CommandListener, CommandDelegate
{
// -- PUBLIC CONSTANTS -- //
	public static final Command deleteCommand = new Command("Borrar", Command.CANCEL, 1);
	/**
	 * Both commands carry the same label; handleCommand tells them apart by identity, so
	 * deleteCommand removes one character and clearCommand empties the whole field.
	 */
	public static final Command clearCommand = new Command("Borrar", Command.ITEM, 2);

// -- PRIVATE VARIABLES -- //

	private int maxLength, constraints,
				/** Caret color, -1 until set by the hints */
				caretColor = -1;

	/** Default caret character */
	private char emptyChar = '|';

	/** The currently cycled character from a T9 key, or emptyChar if none is pending */
	public char pendingChar = '|';

	/** True while the caret is drawn during blinking */
	public boolean caretVisible;

	/** Timestamp of the last caret blink toggle */
	private long lastBlink;

	public String label;

	/** The real (unmasked) text when the field is masked. */
	private String realText;

	private boolean masked;

	private CommandDelegate delegate;

	/** Input mode.
	0 = abc, 1 = Abc, 2 = ABC, 3 = 123, 4 = T9/predictive. */
	public int inputMode;

	private boolean keyDown, isCapital;

	/** The wrapped lines of the last layout, with the trailing whitespace kept. */
	private String[] wrappedLines;

	/** Absolute caret index within the whole text. */
	private int caretPos;

	/** Offset position within the current active line of text which indicates the caret location. */
	private int lineOffset;

	/** The current line of text wrapped by the current item's width. */
	private int lineIndex;

	private int prefixWidth, screenStartY, caretWidth;

	private String currentLine;

	private boolean showCount;

	/** The key code last pressed for T9 cycling */
	private int lastKeyCode;

	/** Timestamp of the last T9 key press */
	public long timestamp;

	private int cycleIndex;

	/** Keyboard character key labels for keys 0 to 9. */
	private static final String[] keyLabels = {" 0", ".,!?:/@_-+1", "abc2\u00e1", "def3\u00e9", "ghi4\u00ed", "jkl5",
			"mno\u00f16\u00f3", "pqrs7", "tuv8\u00fa", "wxyz9"},
			emailKeyLabels = {".-_@!#$%&'*+/=?^`{|}~0", ".-_@!#$%&'*+/=?^`{|}~1", "abc2", "def3", "ghi4",
			"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	/** Keyboard character key labels which correspond with the current mode. */
	private String[] activeKeyLabels;

	/** True once the caret has been placed for the first time. */
	private boolean caretInitialized;

	private boolean numeric, decimal,
			/** Sets to true when the field takes e-mail addresses. */
			emailTextBox;

	private String textBeforeCaret, textAfterCaret;

	private int afterCaretWidth, lineHeight;

	/** Lock used to synchronize access to pendingChar. */
	public final Object lock = new Object();

	/** Separator between several e-mail addresses in one field. */
	public char addressSeparator = ';';

	/** The text box used to input text, shown only in T9 mode. */
	private TextBox textBox;

	public boolean blinking = true;

	public boolean readOnly;

	/** Set when the caret index must be applied on the next layout. */
	private boolean caretPending;


	public TextFieldItem(String label, String value, int maxLength, int constraints, Attributes hints)
	{
		// The constants, maxLength and the masked flag are set after super returns, so nothing the
		// superclass constructor runs can see them yet.
		super(label, value, 3, hints);
		this.constraints = constraints;
		this.maxLength = maxLength;
		this.label = (label != null) ? label : "Input";

		// password constraint
		if ((constraints & TextField.PASSWORD) == TextField.PASSWORD)
		{
			masked = true;
			// The value is set again once masked is known, so realText keeps the plain text and
			// the shown text becomes asterisks of equal length.
			setValue(value);
		}

		// This installs the commands, the key labels and the input mode; it must run after
		// maxLength and constraints are assigned.
		setConstraints(constraints);
	}

	/** Creates the text box used for T9 input. */
	private void fetchTextBox()
	{
		// A masked field hands the TextBox the real text, never the asterisks.
		String value = masked ? realText : super.text;
		textBox = new TextBox(label, value, maxLength, constraints);
		textBox.addCommand(Labels.okCommand);
		if (!readOnly) textBox.addCommand(Labels.cancelCommand);
		textBox.setCommandListener(this);
	}

	/** Returns text content, or the original non-masked text if masked is true. */
	public final String getText()
	{
		// Reading the text first commits any pending multi-tap character, so the result includes
		// what the user has typed but not yet confirmed.
		synchronized (lock)
		{
			if (pendingChar != emptyChar) commitChar();
		}

		return (masked) ?
			(realText == null) ? "" : realText : (super.text == null) ? "" : super.text;
	}

	/** Sets this field's string content. */
	public final void setValue(String text)
	{
		if (masked)
		{
			realText = text;

			if (text != null)
			{
				int cnt = text.length();
				StringBuffer buff = new StringBuffer(cnt);

				// Each character becomes one '*', so "abc" is shown as "***" and caret indices
				// stay the same in both strings.
				for (int i = 0; i < cnt; i++) buff.append('*');

				text = buff.toString();
			}
		}

		// Caret rules: null text resets the caret to 0; a first value put into an empty field puts
		// the caret at its end; a caret past the new end is clamped to it.
		if (text == null) caretPos = lineIndex = lineOffset = screenStartY = 0;
		else if (caretPos == 0 && (super.text == null || super.text.length() == 0))
		{
			caretPos = text.length();
			lineOffset = caretPos;
		}
		else if (caretPos > text.length())
		{
			caretPos = text.length();
			lineOffset = caretPos;
		}

		// This must run before setText, because it compares against the old super.text to tell an
		// empty-to-non-empty change.
		updateDeleteCommand(text);
		setText(text);

		// In auto-capital mode an empty field starts again with a capital letter.
		if ((text == null || text.length() == 0) && inputMode == 1)
			isCapital = true;
	}

	/** Adds or removes the item-specific delete command from the parent screen depending on the
	 * item's length and current caret index. */
	private void updateDeleteCommand(String txt)
	{
		MenuCanvas screen;

		if ((screen = getScreen()) != null && !readOnly)
		{
			// With no text, or the caret at index 0, nothing lies before the caret to delete, so
			// the delete command is withdrawn.
			if (txt == null || caretPos == 0)
			{
				screen.removeCommand(deleteCommand);
				return;
			}
			// The command is added only on the change into a deletable state: the field was empty
			// before, or the caret has just reached index 1.
			if (super.text == null || super.text.length() == 0 || caretPos == 1)
				screen.addCommand(deleteCommand);
		}
	}

	/** Returns the total length of this item (including all the lines). */
	private int getTextLength()
	{
		return (super.text == null) ? 0 : super.text.length();
	}

	/** Positions the caret according to the specified index. */
	private void setCaretIndex(int caretIndex)
	{
		// Before the first layout there are no wrapped lines; the index is stored and layout
		// resolves it when caretPending is set.
		if (!layoutValid)
		{
			// applied on the next layout
			caretPending = true;
			caretPos = caretIndex;
			return;
		}

		if (wrappedLines == null) return;

		int lineItemIndex = 0, start = 0, charIndex = 0;

		for (int i = 0; i < wrappedLines.length; i++)
		{
			String myLine = wrappedLines[i];

			// The caret falls on the first line whose running length reaches it. With lines "ab "
			// and "cd" and index 4, the count runs 3 then 5, giving line 1 and offset 2-(5-4)=1.
			if ((charIndex += myLine.length()) >= caretIndex)
			{
				lineItemIndex = i;
				start = myLine.length() - (charIndex - caretIndex);
				break;
			}
		}

		lineIndex = lineItemIndex;
		lineOffset = start;

		// The split uses the displayed line from lines, while the search used wrappedLines, which
		// keep trailing whitespace; both arrays must share the same line count.
		String line = lines[lineItemIndex];
		currentLine = line;
		String firstPart;

		if (lineOffset < line.length())
		{
			firstPart = line.substring(0, lineOffset);
			// A trailing newline is never drawn, so it is cut from the text after the caret.
			if (line.length() > 1 && line.charAt(line.length() - 1) == '\n')
				textAfterCaret = (line.length() - 1 > lineOffset)
					? line.substring(lineOffset, line.length() - 1) : "";
			else textAfterCaret = line.substring(lineOffset);
			afterCaretWidth = super.font.stringWidth(textAfterCaret);
		}
		else
		{
			firstPart = line;
			textAfterCaret = "";
			afterCaretWidth = 0;
		}

		textBeforeCaret = firstPart;
		prefixWidth = super.font.stringWidth(firstPart);

		// The bounds follow the caret line, so scrolling keeps the line with the caret in view.
		contentY = lineIndex * lineHeight;
		screenStartY = contentY;
		updateAppearance();
	}

	/** Sets the text field's constraints: A bitmask comprising of:
	bits 0-15			: The type of constraint, 0 = default.
	bit 16				: Password input/masked pattern <br>
	bit 17				: Read only input.
	bit 20				: Auto capitalize on/off.*/
	public final void setConstraints(int Constraints)
	{
		constraints = Constraints;
		// The low 16 bits hold the field type: 1 e-mail, 2 numeric, 5 decimal.
		final int keyType = constraints & TextField.CONSTRAINT_MASK;
		readOnly = (constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE;
		activeKeyLabels = keyLabels;

		// Masking is only ever switched on here; a later call without bit 16 leaves an existing
		// mask in place.
		if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) masked = true;

		if (keyType == TextField.NUMERIC) // numeric field
		{
			numeric = true;
			inputMode = 3;
		}
		else numeric = false;

		if (keyType == TextField.DECIMAL) // decimal field
		{
			numeric = true;
			decimal = true;
			inputMode = 3;
		}
		else decimal = false;

		// emailTextBox is set here but never cleared, so a later change to another type keeps the
		// e-mail checks.
		if (keyType == TextField.EMAILADDR)
		{
			emailTextBox = true;
			activeKeyLabels = emailKeyLabels;
		}

		// Bit 20 applies after the type checks, so it overrides the numeric mode 3 that a numeric
		// or decimal type set.
		if ((constraints & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD)
		{
			inputMode = 1;
			isCapital = true;
		}

		updateModeIndicator();

		// remove any previous commands set or else will be mixed up with the new arriving commands
		if (focused) getScreen().removeItemCommands(this);

		// Each command is taken out before it is added, so the add places it afresh. The item
		// registers itself as listener, so handleCommand receives both commands.
		removeCommand(deleteCommand);
		if (!readOnly) addCommand(deleteCommand);

		removeCommand(clearCommand);
		if (!readOnly) addCommand(clearCommand);

		listener = this;

		// The item becomes current again so the screen takes up the new item commands.
		if (focused) getScreen().setCurrentItem(this);
	}

	/** Paint the custom text item, with static/blinking caret.<br>
	Lines after the first start at the left bound. */
	public final void paintText(int x, int y, int left, int right, Graphics modifyG)
	{
		if (focused && !readOnly)
		{
			if (focused)
			{
				modifyG.setFont(super.font);
				modifyG.setColor(super.textColor);
				int centerx = 0;

				// The centre is found once per paint; every centred line and the caret line are
				// placed around it.
				if (centered) centerx = left + (right - left) / 2;

				if (super.text != null)
				{
					// After the first line, x goes back to the left bound and y moves down one
					// line height, matching how lines after the first start.
					for (int i = 0; i < lines.length; i++ , x = left, y += lineHeight)
					{
						// Only the caret line is split and drawn in parts; every other line is
						// drawn whole.
						if (i != lineIndex)
						{
							String s = lines[i];
							if (rightAligned) modifyG.drawString(s, right, y, Graphics.TOP | Graphics.RIGHT);
							else if (centered) modifyG.drawString(s, centerx, y, Graphics.TOP | Graphics.HCENTER);
							else modifyG.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							if (rightAligned)
							{
								// Right-aligned lines are drawn from the right: the text after the
								// caret first, then the caret, then the text before it, each
								// placed by the widths already measured.
								modifyG.drawString(textAfterCaret, right, y, Graphics.TOP | Graphics.RIGHT);
								if (caretVisible)
								{
									modifyG.setColor(caretColor);
									// The caret glyph is the pending character, so a character
									// still being cycled shows where the caret sits.
									modifyG.drawChar(pendingChar, right - afterCaretWidth, y, Graphics.TOP | Graphics.RIGHT);
									modifyG.setColor(super.textColor);
								}

								modifyG.drawString(textBeforeCaret, right - afterCaretWidth - caretWidth, y,
									Graphics.TOP | Graphics.RIGHT);
							}
							else if (centered)
							{
								// The whole caret line, with the caret slot, is centred as one
								// block; the parts then run left to right from shiftx.
								int shiftx = centerx - (prefixWidth + caretWidth + afterCaretWidth) / 2;
								modifyG.drawString(textBeforeCaret, shiftx, y, Graphics.TOP | Graphics.LEFT);

								shiftx += prefixWidth;
								if (caretVisible)
								{
									modifyG.setColor(caretColor);
									modifyG.drawChar(pendingChar, shiftx, y, Graphics.TOP | Graphics.LEFT);
									modifyG.setColor(super.textColor);
								}

								shiftx += caretWidth;
								modifyG.drawString(textAfterCaret, shiftx, y, Graphics.TOP | Graphics.LEFT);
							}
							else // by default, draw left
							{
								int shiftx = x;
								modifyG.drawString(textBeforeCaret, shiftx, y, Graphics.TOP | Graphics.LEFT);

								shiftx += prefixWidth;
								if (caretVisible)
								{
									modifyG.setColor(caretColor);
									modifyG.drawChar(pendingChar, shiftx, y, Graphics.TOP | Graphics.LEFT);
									modifyG.setColor(super.textColor);
								}

								// The caret slot is always kept even when the caret blinks off, so
								// the text does not shift on each blink.
								shiftx += caretWidth;
								modifyG.drawString(textAfterCaret, shiftx, y, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					return;
				}

				// An empty field draws only the caret at the alignment point.
				if (caretVisible)
				{
					modifyG.setColor(caretColor);
					if (rightAligned) modifyG.drawChar(pendingChar, right, y, Graphics.TOP | Graphics.RIGHT);
					else if (centered) modifyG.drawChar(pendingChar, centerx, y, Graphics.TOP | Graphics.HCENTER);
					else modifyG.drawChar(pendingChar, x, y, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			else
			{
				// This branch never runs, because the outer condition already requires shown to be
				// true.
				super.paintText(x, y, left, right, modifyG);

				if (caretVisible && focused)
				{
					if (super.text == null)
					{
						modifyG.setFont(super.font);
					}
					modifyG.setColor(caretColor);
				}
				return;
			}
		}

		// Read-only or hidden fields paint as plain text with no caret.
		super.paintText(x, y, left, right, modifyG);
	}

	/** Updates the text item's layout */
	public final void layoutText(int w, int h)
	{
		super.layoutText(w, h);

		if (super.font == null) super.font = Font.getDefaultFont();

		// The hint minimum wins first; otherwise the height is at least one font line.
		if (width < minWidth) width = minWidth;
		if (height < minHeight) height = minHeight;
		else if (height < super.font.getHeight())
			height = super.font.getHeight();

		lineHeight = super.font.getHeight() + lineSpacing;

		if (lines != null)
		{
			String[] modlines = new String[lines.length];
			boolean lineRet = (wrappedLines != null);
			int totLen = 0, cachedTextLength = super.text.length();
			int caretCount = 0;

			for (int i = 0; i < lines.length; i++)
			{
				String newLine = lines[i];
				char c;

				// restore non-trimmed (trailing whitespace & newline)
				if ((totLen += newLine.length()) < cachedTextLength
					&& ((c = super.text.charAt(totLen)) == ' ' || c == '\t' || c == '\n'))
				{
					newLine += c;
					totLen++;
				}

				modlines[i] = newLine;

				String beforeBreak;

				// the caret moves back to the previous line if that line now takes its characters
				if (lineRet && lineIndex == i + 1 && i < wrappedLines.length
					&& (beforeBreak = wrappedLines[i]).length() < newLine.length())
				{
					if (lineOffset <= newLine.length() - beforeBreak.length())
					{
						lineIndex--;
						lineOffset += beforeBreak.length();
						prefixWidth += super.font.stringWidth(beforeBreak);
					}
				}

				// A caret index stored before layout is resolved here in the same way as in
				// setCaretIndex, by running length.
				if (caretPending)
				{
					if ((caretCount += newLine.length()) >= caretPos)
					{
						caretPending = false;
						lineIndex = i;
						setCurrentLine(newLine, newLine.length() - (caretCount - caretPos));
						contentY = lineIndex * lineHeight;
						screenStartY = contentY;
					}
				}
				else if (i == lineIndex)
				{
					currentLine = newLine;
					if (lineOffset < 0) lineOffset = 0;

					// An offset beyond this line goes on to the next line; on the last line it is
					// clamped to the line end.
					if (lineOffset <= newLine.length()) setCurrentLine(newLine, lineOffset);
					else
					{
						// caret lies beyond this line, continue on the next one
						if (i < lines.length - 1)
						{
							lineOffset -= newLine.length();
							lineIndex++;
							screenStartY += lineHeight;
							continue;
						}
						setCurrentLine(newLine, newLine.length());
					}
				}
			}

			wrappedLines = modlines;
		}

		int textLength = (super.text == null) ? 0 : super.text.length();

		// On the first layout, or when the text shrank past the caret, the caret moves to the end
		// of line 0.
		if (!caretInitialized || caretPos > textLength)
		{
			caretInitialized = true;

			if (super.text != null)
			{
				lineIndex = 0;
				String newLine = wrappedLines[lineIndex];
				int sLen;

				if ((sLen = newLine.length()) > 0 && newLine.charAt(sLen - 1) == '\n')
					newLine = newLine.substring(0, sLen - 1);

				setCurrentLine(newLine, sLen);
				caretPos = lineOffset;
				screenStartY = 0;
				// A space is added to the first displayed line only; wrappedLines and the caret
				// indices do not include it.
				lines[0] += " ";
			}
			else
			{
				caretPos = 0;
				lineIndex = 0;
				lineOffset = 0;
				prefixWidth = 0;
				screenStartY = 0;
				currentLine = null;
			}
		}

		if (lines != null && lines.length > 0)
		{
			contentX = 0;
			contentY = screenStartY;
			boundsWidth = width;
			boundsHeight = lineHeight;
		}

		cachedScreen = getScreen();
	}

	/** Makes the given line the current one and splits it at the given caret offset. */
	private void setCurrentLine(String line, int offset)
	{
		currentLine = line;
		int length = line.length();

		if (offset > length) offset = length;

		lineOffset = offset;
		// A trailing newline is an invisible end: an offset on it or past it counts as the end of
		// the line.
		boolean endsWithBreak = length >= 1 && line.charAt(length - 1) == '\n';

		if (offset != length && (!endsWithBreak || offset != length - 1))
		{
			textBeforeCaret = line.substring(0, lineOffset);
			textAfterCaret = endsWithBreak ? line.substring(offset, length - 1) : line.substring(offset);

			// The width after the caret is measured only for right-aligned or centred drawing;
			// left alignment does not use it and keeps the old value.
			if (rightAligned || centered) afterCaretWidth = super.font.stringWidth(textAfterCaret);
		}
		else
		{
			textBeforeCaret = endsWithBreak ? line.substring(0, length - 1) : line;
			afterCaretWidth = 0;
			textAfterCaret = "";
		}

		prefixWidth = super.font.stringWidth(textBeforeCaret);
	}

	/** Returns this item's type name: 'textfield'. */
	public final String getTypeName()
	{
		return "textfield";
	}

	/** Configures some appearance parameters based on hints received. */
	public final void applyStyle(Attributes hs)
	{
		super.applyStyle(hs);
		Integer integer;

		// minimum width
		if ((integer = hs.getInt(27)) != null) minWidth = integer.intValue();
		// minimum height
		if ((integer = hs.getInt(28)) != null) minHeight = integer.intValue();
		// caret color, defaults to the text color
		if ((integer = hs.getInt(30)) != null) caretColor = integer.intValue();
		else if (caretColor == -1) caretColor = super.textColor;

		// The caret character is read by the timer path too, so it is changed under the lock; an
		// empty hint string would throw at charAt(0).
		synchronized (lock)
		{
			String s;
			char v;

			// caret character
			if ((s = hs.getString(31)) != null && (v = s.charAt(0)) != emptyChar)
			{
				pendingChar = v;
				emptyChar = v;
			}
		}

		Boolean bool;

		// show character count
		if ((bool = hs.getBoolean(32)) != null) showCount = bool.booleanValue();

		// The caret slot width follows the current caret glyph, so it must be measured after the
		// hint can change it.
		caretWidth = super.font.charWidth(pendingChar);
	}

	/** Inserts the pending character at the caret position. */
	private void commitChar()
	{
		// A full field drops the character without a word, and pendingChar stays set.
		if (super.text != null && super.text.length() >= maxLength) return;

		char currentChar = pendingChar;
		String txt = (masked) ? realText : super.text;

		if (emailTextBox)
		{
			char currentCharLower = Character.toLowerCase(currentChar);
			boolean validEmailChar = (currentChar >= '0' && currentChar <= '9')
				|| (currentCharLower >= 'a' && currentCharLower <= 'z');

			if (!validEmailChar)
			{
				boolean localPart = true;
				String address = txt;
				int at = -1;
				int addressOffset = caretPos;

				if (address != null)
				{
					int separator;

					// keep only the address under the caret
					while ((separator = address.indexOf(addressSeparator)) != -1)
					{
						if (separator >= addressOffset)
						{
							address = address.substring(0, separator);
							break;
						}
						address = address.substring(separator + 1);
						addressOffset -= separator + 1;
					}

					// The caret is in the local part unless an '@' lies before it in the address.
					localPart = !((at = address.indexOf('@')) != -1 && at < addressOffset);
				}

				boolean accepted;

				if (localPart)
				{
					boolean emptyTxt = address == null || addressOffset == 0;

					// In the local part the symbols are allowed, but '.' and '@' not at the start,
					// and a second '@' never. After '@' only '.', '_' and '-' are allowed.
					accepted = ".-_@!#$%&'*+/=?^`{|}~".indexOf(currentChar) != -1
						&& (currentChar != '.' || !emptyTxt) && (at == -1 || currentChar != '@')
						&& (currentChar != '@' || !emptyTxt);
				}
				else accepted = "._-".indexOf(currentChar) != -1;

				if (!accepted)
				{
					System.out.println("email: invalid input!");
					return;
				}
			}
		}

		txt = (txt == null) ? "" + currentChar : txt.substring(0, caretPos) + currentChar + txt.substring(caretPos);
		caretPos++;
		lineOffset++;

		boolean wasCapital = isCapital;
		// A space typed while capitalizing, or a '.' outside e-mail fields, makes the next letter
		// a capital.
		boolean dotHack = false, capitalHack = ((inputMode == 1 || isCapital) && currentChar == ' ');

		if (capitalHack || (currentChar == '.' && !emailTextBox)) dotHack = true;
		isCapital = dotHack;

		// Force mode indicator update
		boolean modified = isCapital != wasCapital;

		// Change to abc mode after committing a character
		if (inputMode == 1) inputMode = 0;

		// The pending slot must be cleared before setValue, which can call commitChar through
		// getText.
		pendingChar = emptyChar;
		caretWidth = super.font.charWidth(pendingChar);

		setValue(txt);

		if (getScreen() instanceof ItemForm)
			notifyChanged();

		if (showCount || modified) updateModeIndicator();
	}

	/** Updates the editor's mode indicator. */
	private void updateModeIndicator()
	{
		if (readOnly) return;

		if (cachedScreen == null) cachedScreen = getScreen();

		if (cachedScreen != null)
		{
			String counterText;

			switch (inputMode)
			{
				case 0: counterText = isCapital ? "Abc" : "abc"; break; // Normal
				case 1: counterText = "Abc"; break; // Autocap
				case 2: counterText = "ABC"; break; // Capital
				case 4: counterText = "T9"; break; // Predictive
				default: counterText = "123"; // Numeric
			}

			if (showCount)
			{
				int charCount = (super.text == null) ? 0 : super.text.length();
				counterText = charCount + " | " + counterText;
			}

			cachedScreen.setSubtitle(counterText);
		}
	}

	/** Commits a pending character after 1 second and toggles the caret blink every 500 ms.
	Returns true if a repaint is required. */
	public final boolean updateContent()
	{
		if (!focused) return false;

		long instantMillis = System.currentTimeMillis();

		synchronized (lock)
		{
			if (pendingChar != emptyChar && !keyDown && instantMillis - timestamp >= 1000)
				commitChar();
		}

		if (blinking && !readOnly)
		{
			if (instantMillis - lastBlink > 500)
			{
				lastBlink = instantMillis;
				caretVisible = !caretVisible;
				return true;
			}
			return false;
		}

		return false;
	}

	/** Handles a key press for text entry and caret navigation. */
	public final boolean handleKey(int keyCode, int gameAction)
	{
		// In T9 mode, navigation and soft keys are left to the screen
		if (inputMode == 4 && ((gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
			|| (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
			|| (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
			|| (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
			|| keyCode == CommandBar.SOFT_LEFT || keyCode == CommandBar.SOFT_RIGHT)) return false;

		keyDown = true;

		// FIRE from a joystick, not from key 5, commits input and runs the select command.
		if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5
			&& defaultCommand != null && listener != null)
		{
			if (pendingChar != emptyChar) commitChar();
			listener.handleCommand(defaultCommand, this);
			return true;
		}

		if (inputMode == 4 && keyCode != Canvas.KEY_STAR) { showTextBox(); return true; }

		synchronized (lock)
		{
			// Toggle case
			if (keyCode == Canvas.KEY_STAR && !numeric && !readOnly)
			{
				// '*' cycles abc, Abc, ABC, 123, T9 and back to abc; a capital in abc mode is
				// first cleared instead of moving on.
				if (isCapital && inputMode == 0) isCapital = false;
				else inputMode++;

				if (inputMode > 4) inputMode = 0;
				updateModeIndicator();
				// The commit turns Abc back into abc; the mode just chosen stays.
				int chosenMode = inputMode;
				if (pendingChar != emptyChar) commitChar();
				inputMode = chosenMode;

				isCapital = (inputMode == 1);
				return true;
			}

			int cLen = (super.text == null) ? 0 : super.text.length();

			if (inputMode == 3 && !readOnly)
			{
				// accept digits immediately
				if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				{
					if (cLen >= maxLength) return true;
					// The key codes of KEY_NUM0 to KEY_NUM9 are the character codes of '0' to '9',
					// so subtracting 48 gives the digit.
					int adjusted = keyCode - Canvas.KEY_NUM0;
					pendingChar = Integer.toString(adjusted).charAt(0);
					commitChar();
					return true;
				}

				// the only non-digit in decimal mode is a single comma
				if (decimal && cLen < maxLength &&
					(keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) &&
					(super.text == null || super.text.indexOf(',') == -1))
				{
					pendingChar = ',';
					commitChar();
					return true;
				}
			}

			if (!numeric && !readOnly && cLen < maxLength && ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				|| keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR))
			{
				String keys = (keyCode == Canvas.KEY_POUND) ? " "
					: (keyCode == Canvas.KEY_STAR) ? ".,!?:/@_-+" : activeKeyLabels[keyCode - Canvas.KEY_NUM0];

				if (keys == null || keys.length() == 0) return false;

				timestamp = System.currentTimeMillis();
				int cLen2 = keys.length();

				// Same key again: cycle through its characters
				if (keyCode == lastKeyCode && pendingChar != emptyChar)
				{
					cycleIndex++;
					if (cycleIndex >= cLen2) cycleIndex = 0;
				}
				// If a different key has been tapped
				else
				{
					if (pendingChar != emptyChar)
					{
						commitChar(); // commit existent pending character immediately

						// cLen was read before the commit, so the field is full when cLen+1
						// reaches maxLength and the new key is ignored.
						if (cLen + 1 >= maxLength) return true;
					}

					cycleIndex = 0;
					lastKeyCode = keyCode;
				}

				pendingChar = keys.charAt(cycleIndex);
				if (inputMode == 2 || isCapital) pendingChar = Character.toUpperCase(pendingChar);

				caretWidth = super.font.charWidth(pendingChar);

				// Single-character keys such as '#' for space commit at once, with no timeout.
				if (cLen2 == 1) commitChar(); // if no cycle characters, directly commit the char
				return true;
			}

			boolean modified = false;
			char lastModifiedChar = pendingChar;

			if (cLen > 0)
			{
				if (readOnly) return false;

				// Clear key
				if (keyCode == -8) return deleteChar();
			}

			if (pendingChar != emptyChar)
			{
				commitChar();
				modified = true;
			}

			if (super.text == null) return false;

			// Moving up keeps the column offset; caretPos goes back by the old offset plus the
			// rest of the new line.
			if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
			{
				if (lineIndex == 0) return false;
				lineIndex--;

				screenStartY -= lineHeight;
				contentY = screenStartY;

				String newLine = wrappedLines[lineIndex];
				int sLen = lineOffset;

				setCurrentLine(newLine, lineOffset);
				caretPos -= (sLen + (currentLine.length() - lineOffset));
				contentX = 0;
				contentY = lineIndex * lineHeight;
				updateDeleteCommand(super.text);
				return true;
			}

			if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
			{
				if (lines != null && lineIndex < lines.length - 1)
				{
					int len = currentLine.length();
					// The committed character is in the text but not yet in currentLine, so the
					// line is one character longer than it holds.
					if (modified) len++; // the committed character is not in the old line yet

					lineIndex++;
					screenStartY += lineHeight;
					contentY = screenStartY;

					int offset = len - lineOffset;

					setCurrentLine(wrappedLines[lineIndex], lineOffset);
					caretPos += offset + lineOffset;
					contentY = lineIndex * lineHeight;
					updateDeleteCommand(super.text);
					return true;
				}
				return false;
			}

			if (readOnly) return false;

			if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
			{
				// move caret one position back without char deletion
				if (lineOffset > 0)
				{
					caretPos--;
					lineOffset--;

					setCurrentLine(currentLine, lineOffset);
					updateDeleteCommand(super.text);
					return true;
				}

				if (lineIndex > 0)
				{
					String newLine = wrappedLines[--lineIndex];
					int sLen = newLine.length();

					// skip the trailing line break
					if (newLine.charAt(sLen - 1) == '\n')
					{
						caretPos--;
						sLen--;
					}

					setCurrentLine(newLine, sLen);
					screenStartY -= lineHeight;
					contentY = screenStartY;
					updateDeleteCommand(super.text);
					return true;
				}
			}
			else if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
			{
				// A just committed character already moved the caret forward
				if (modified) return true;

				// A newline right after the caret means the line's end is there, so moving right
				// goes on to the next line.
				boolean atLineBreak = (lineOffset < currentLine.length() && currentLine.charAt(lineOffset) == '\n');
				if (lineOffset < currentLine.length() && !atLineBreak)
				{
					lineOffset++;
					caretPos++;

					setCurrentLine(currentLine, lineOffset);
					updateDeleteCommand(super.text);
					return true;
				}

				if (lineIndex < wrappedLines.length - 1)
				{
					lineIndex++;
					if (atLineBreak) caretPos++;

					currentLine = wrappedLines[lineIndex];

					if (modified)
					{
						prefixWidth = super.font.charWidth(lastModifiedChar);
						lineOffset = 1;
					}
					else setCurrentLine(currentLine, 0);

					screenStartY += lineHeight;
					contentY = screenStartY;
					updateDeleteCommand(super.text);
					return true;
				}

				if (modified)
				{
					prefixWidth += caretWidth;
					textBeforeCaret += lastModifiedChar;
					lineOffset++;
					caretPos++;
					updateDeleteCommand(super.text);
					return true;
				}
			}

			return false;
		}
	}

	/** Takes a digit key as the pending character unless the field's constraints forbid it. */
	public final boolean handleDigitKey(int code, int type)
	{
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
		{
			// Numeric fields leave digits to handleKey, which commits them at once.
			if (numeric || inputMode == 3) return false;

			int cLen = (super.text == null) ? 0 : super.text.length();

			if (!readOnly && cLen < maxLength)
			{
				timestamp = System.currentTimeMillis();
				pendingChar = ("" + (code - Canvas.KEY_NUM0)).charAt(0);
				caretWidth = super.font.charWidth(pendingChar);
				return true;
			}
		}

		return super.handleDigitKey(code, type);
	}

	/** Handle key release, so the pending character can time out. */
	public final boolean releaseKey(int keyCode, int type) { keyDown = false; return super.releaseKey(keyCode, type); }

	/** Drops the pending character, or deletes the character before the caret. */
	private boolean deleteChar()
	{
		if (pendingChar != emptyChar) // a pending character is simply dropped
		{
			pendingChar = emptyChar;
			caretWidth = super.font.charWidth(emptyChar);
			return true;
		}

		if (lineOffset > 0)
		{
			lineOffset--;
			caretPos--;
			String txt = (masked) ? realText : super.text;

			// Deleting within a line removes the character before the caret; caretPos has already
			// moved back by one.
			setValue(txt.substring(0, caretPos) + txt.substring(caretPos + 1));

			if (showCount) updateModeIndicator();
			if (getScreen() instanceof ItemForm)
				notifyChanged();
			return true;
		}

		// at the start of a line: delete the previous line's last character
		if (lineIndex > 0)
		{
			caretPos--;

			String txt = (masked) ? realText : super.text;
			txt = txt.substring(0, caretPos) + txt.substring(caretPos + 1);

			lineIndex--;
			screenStartY -= lineHeight;
			contentY = screenStartY;

			// Across a line break the new position is not known until rewrap, so layout places it
			// from caretPos.
			caretPending = true;
			setValue(txt);
			if (showCount) updateModeIndicator();
			if (getScreen() instanceof ItemForm)
				notifyChanged();
			return true;
		}

		return false;
	}

	private void showTextBox()
	{
		if (textBox == null) fetchTextBox();
		else textBox.setString(masked ? realText : super.text);

		// restore textbox screen return origin
		if (Labels.currentScreen != null) cachedScreen = Labels.currentScreen;
		else if (cachedScreen == null) cachedScreen = getScreen();

		Labels.display.setCurrent(textBox);
	}

	/** CommandListener of the text box: takes the entered text and returns to the caller screen. */
	public final void commandAction(Command command, Displayable displayable)
	{
		// Cancel puts the field's text back into the box and leaves the field unchanged.
		if (command == Labels.cancelCommand) textBox.setString(masked ? realText : super.text);

		else if (!readOnly)
		{
			setValue(textBox.getString());
			// After text comes back from the box, the caret goes to its end.
			setCaretIndex(getTextLength());

			if (cachedScreen instanceof ItemForm) notifyChanged();
		}

		Labels.display.setCurrent(cachedScreen);
	}

	/** Processes the delete and clear commands, passing others to the delegate. */
	public final void handleCommand(Command command, Item item)
	{
		if (command == deleteCommand)
		{
			synchronized (lock)
			{
				if (super.text != null && super.text.length() > 0) deleteChar();
			}
		}

		else if (command == clearCommand)
		{
			setValue(null);
		}

		else if (delegate != null) delegate.handleCommand(command, item);
	}

	public final void resetIndicator(Attributes indicator)
	{
		super.resetIndicator(indicator);
		if (cachedScreen != null) cachedScreen.setSubtitle(null);
	}

	public final Attributes copyState(Attributes indicator, int state)
	{
		updateModeIndicator();
		Attributes attrs = super.copyState(indicator, state);
		updateDeleteCommand(super.text);

		return attrs;
	}

	public final void setInputMode(int InputMode)
	{
		this.inputMode = InputMode;

		if (focused) updateModeIndicator();
		// The pending character is committed after the mode changes, but before isCapital is
		// reset.
		if (pendingChar != emptyChar) commitChar();

		isCapital = (InputMode == 1);
	}
}
