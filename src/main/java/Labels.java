import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The style sheet of the widgets, their shared commands, and the display state they share.
 * Key 1 of a screen style holds the style of its focused item.
 */
public final class Labels
{
	/**
	 * Static, so every screen shares this display state.
	 */
	public static Display display;
	public static MenuCanvas currentScreen;
	public static UpdateThread animationThread;

	public static final Command okCommand = new Command("Aceptar", Command.OK, 1);
	public static final Command cancelCommand = new Command("Cancelar", Command.CANCEL, 1);
	/** Dismisses a text screen that has no command of its own. */
	public static final Command dismissCommand = new Command("Aceptar", Command.OK, 1);

	private static final Font PLAIN = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font BOLD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static final Font SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Each row on a line of its own (0x200), as wide as the screen (0x800). */
	private static final int ROW = 0xA00;

	public static final Attributes titleStyle = style(0xFFFFFF, BOLD, new BufferedFill(0xFF1F4E8C), null, 2, 0x800, null);
	/**
	 * 0x802 is full width (0x800) with right alignment (2).
	 */
	public static final Attributes subtitleStyle = style(0x505050, SMALL, new BufferedFill(0xFFE8E8E8), null, 1, 0x802, null);
	public static final Attributes commandBarStyle = style(0x000000, BOLD, new BufferedFill(0xFFD0D8E4), null, 2, 0, null);
	public static final Attributes commandStyle = commandBarStyle;

	private static final Attributes FOCUSED = style(0x000000, PLAIN, new BufferedFill(0xFFC8DCFF), new RectBorder(0x1F4E8C, 1), 2, ROW, null);
	/**
	 * SCREEN holds FOCUSED under key 1; DIALOG holds nothing there, so dialogs show no focus look.
	 */
	private static final Attributes SCREEN = style(0x000000, PLAIN, new BufferedFill(0xFFFFFFFF), null, 0, 0, FOCUSED);
	private static final Attributes DIALOG = style(0x000000, PLAIN, new BufferedFill(0xFFFFFFFF), null, 0, 0, null);
	private static final Attributes ROW_TEXT = style(0x000000, PLAIN, null, null, 2, ROW, null);
	private static final Attributes PARAGRAPH = style(0x000000, PLAIN, null, null, 3, ROW, null);
	private static final Attributes FIELD = style(0x000000, PLAIN, new BufferedFill(0xFFFFFFFF), new RectBorder(0x808080, 1), 2, ROW, null);

	/**
	 * These names share the same style objects.
	 */
	public static final Attributes DIALOG_STYLE = DIALOG, TEXT_SCREEN = DIALOG, CONFIRM_DELETE = DIALOG, BACK = DIALOG;
	public static final Attributes MENU = SCREEN, LIST_STYLE = SCREEN, SCREEN_STYLE = SCREEN, EXCURSION = SCREEN,
			FORM_STYLE = SCREEN, FORM = SCREEN;
	public static final Attributes DIALOG_LABEL = PARAGRAPH, DIALOG_TEXT_STYLE = PARAGRAPH, TEXT = PARAGRAPH,
			CONFIRM_DELETE_TEXT = PARAGRAPH, OK = PARAGRAPH, EMPTY_TEXT = PARAGRAPH, TEXT_STYLE = PARAGRAPH, LABEL = PARAGRAPH;
	public static final Attributes LIST_ELEMENT = ROW_TEXT, LIST_ITEM_STYLE = ROW_TEXT, ITEM = ROW_TEXT,
			LOCATOR_ENTRY = ROW_TEXT, LOCATION = ROW_TEXT;
	public static final Attributes TEXT_FIELD_STYLE = FIELD, INPUT_LABEL = FIELD, FIELD_STYLE = FIELD, TIME = FIELD;

	private static final Hashtable images = new Hashtable();

	private static Attributes style(int color, Font font, Painter background, ItemOwner border, int padding, int flags,
			Attributes focused)
	{
		// Parallel arrays: keys[i] names values[i].
		short[] keys = focused == null ? null : new short[] { 1 };
		Object[] values = focused == null ? null : new Object[] { focused };
		// The same padding on every side; the border width is 0 when there is no border.
		return new Attributes(0, 0, 0, 0, padding, padding, padding, padding, border == null ? 0 : border.thickness, flags, 0,
				color, font, background, border, keys, values);
	}

	/** The style of a screen made without one: forms and lists show their focus, others do not. */
	public static Attributes getDefinition(MenuCanvas screen)
	{
		String name = screen.getScreenName();
		// Any other name, null included, gets the dialog style.
		return "form".equals(name) || "list".equals(name) ? SCREEN : DIALOG;
	}

	/** Loads an image resource, keeping it for the next call when cache is set. */
	public static Image loadImage(String path, boolean cache) throws IOException
	{
		// Once a path is in the table, it comes back from there whatever cache says later.
		Image image = (Image) images.get(path);
		if (image == null)
		{
			// Image.createImage throws IOException when the resource is missing.
			image = Image.createImage(path);
			if (cache) images.put(path, image);
		}
		return image;
	}

	/** The display changed screens behind the update thread: it now follows the screen shown. */
	public static void switchScreen()
	{
		Displayable shown = display.getCurrent();
		// Any other displayable leaves currentScreen as it was.
		if (shown instanceof MenuCanvas) currentScreen = (MenuCanvas) shown;
	}
}
