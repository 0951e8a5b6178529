import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The app started headless in MicroEmulator against a server, and driven as a user would: the
 * commands and keys of the screen shown, run on the emulator's event thread. Each start is a
 * first run, with an empty record store.
 */
final class Phone
{
	/**
	 * Key codes for keyPressed. They are negative, unlike the character codes type() sends.
	 */
	static final int DOWN = -2, LEFT = -3, RIGHT = -4;
	static final String SUBSCRIBERS = "stubs/subscribers.txt";
	/** The title of both the contract and the main menu. */
	private static final String APP_TITLE = "Localízame";
	private static final long PATIENCE = 10000;

	final MIDlet midlet;

	private Phone(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/** Starts the MIDlet with Server-URL pointing at the given port and waits for the splash. */
	static Phone launch(int serverPort) throws IOException
	{
		File jad = File.createTempFile("localizador", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-1: Localizador, /splash.png, MainMidlet\nMIDlet-Name: Localizador\n"
				+ "MIDlet-Vendor: Localizador\nMIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nServer-URL: http://127.0.0.1:" + serverPort
				+ "/faf/location?TO=424&USERID_TYPE=MSISDN&\n");
		writer.close();
		// The app's classes load through the system class loader, the same classes the tests cast
		// to and reflect on.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "MainMidlet" });
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		final Display display = Display.getDisplay(phone.midlet);
		// Labels.display is static and still holds the previous launch's Display, so the wait is
		// for this launch's Display before any helper reads it.
		phone.await("the splash", () -> Labels.display == display && phone.shown() != null);
		return phone;
	}

	/** Starts the app, accepts the contract and waits for the main menu with the server's INFO text. */
	static Phone startAtMainMenu(int serverPort) throws IOException
	{
		Phone phone = launch(serverPort);
		phone.awaitContract();
		phone.command("Acepto");
		phone.awaitMainMenu();
		phone.await("the INFO text", () -> phone.subtitle() != null);
		return phone;
	}

	// ------------------------------------------------------------------ what the user sees

	Displayable shown()
	{
		return Labels.display.getCurrent();
	}

	boolean showsSplash()
	{
		// The splash shown is a class nested in SplashView, so its enclosing class is checked.
		return shown() != null && shown().getClass().getEnclosingClass() == SplashView.class;
	}

	boolean showsMainMenu()
	{
		// The contract shares this title. Only the main menu is a Commands list.
		return shown() instanceof Commands && APP_TITLE.equals(title());
	}

	/** The MIDlet has ended (the emulator's launcher took its place). */
	boolean ended()
	{
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	MenuCanvas screen()
	{
		Displayable shown = shown();
		return shown instanceof MenuCanvas ? (MenuCanvas) shown : null;
	}

	String title()
	{
		MenuCanvas screen = screen();
		return screen == null ? null : screen.getTitle();
	}

	/** The main text of the screen: a dialog's text, or the first text of a form. */
	String text()
	{
		MenuCanvas screen = screen();
		if (screen == null || screen.menu.size() == 0 || !(screen.menu.getItem(0) instanceof TextElement)) return null;
		return ((TextElement) screen.menu.getItem(0)).text;
	}

	String subtitle()
	{
		MenuCanvas screen = screen();
		if (screen == null) return null;
		TextElement subtitle = (TextElement) read(screen, MenuCanvas.class, "subtitle");
		return subtitle == null ? null : subtitle.text;
	}

	/** The rows of the list shown. */
	List<String> rows()
	{
		List<String> rows = new ArrayList<String>();
		Item[] items = rowGroup().getItems();
		// Each row is a TextElement whose text is the alias, a newline, then the number.
		for (int i = 0; i < items.length; i++) rows.add(((TextElement) items[i]).text);
		return rows;
	}

	/** The labels of the commands the screen shown offers. */
	List<String> commands()
	{
		List<String> labels = new ArrayList<String>();
		ItemList all = commandBar().allCommands;
		for (int i = 0; i < all.size; i++) labels.add(((Command) all.get(i)).getLabel());
		return labels;
	}

	/** The screen shown drawn into an image, as its pixels. */
	int[] pixels()
	{
		final MenuCanvas screen = screen();
		final Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		// The screen is painted on the event thread into an offscreen image. The picture therefore
		// depends only on the screen's state, and the call returns once painting is done.
		onEventThread(() -> screen.paint(image.getGraphics()));
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	// ------------------------------------------------------------------ what the user does

	/** Chooses the command with this label on the screen shown. */
	void command(String label)
	{
		ItemList all = commandBar().allCommands;
		for (int i = 0; i < all.size; i++)
		{
			Command command = (Command) all.get(i);
			if (command.getLabel().equals(label))
			{
				dispatch(command);
				return;
			}
		}
		fail("no command " + label + " on " + describe() + ", only " + commands());
	}

	void dispatch(final Command command)
	{
		final MenuCanvas screen = screen();
		// The screen is taken before the event thread runs, so the command goes to the screen
		// shown at the time of the call.
		onEventThread(() -> screen.dispatchCommand(command));
	}

	/** Moves the focus to the first row containing this text. */
	void select(String row)
	{
		final ChoiceGroup group = rowGroup();
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++)
		{
			if (rows.get(i).contains(row))
			{
				final int index = i;
				onEventThread(() -> group.focus(index));
				return;
			}
		}
		fail("no row " + row + " in " + rows);
	}

	/** Selects the row and fires it, as the FIRE key does on a list. */
	void choose(String row)
	{
		select(row);
		dispatch(Commands.defaultSelect);
	}

	/** Presses and releases each key on the screen shown. */
	void press(final int... keys)
	{
		final MenuCanvas screen = screen();
		onEventThread(() -> {
			for (int key : keys)
			{
				screen.keyPressed(key);
				screen.keyReleased(key);
			}
		});
	}

	/** Types digits (or other keypad characters) one key each. */
	void type(String keys)
	{
		int[] codes = new int[keys.length()];
		// Each character is sent as its own code, for example '7' as 55.
		for (int i = 0; i < codes.length; i++) codes[i] = keys.charAt(i);
		press(codes);
	}

	/** Dismisses the message shown and waits for the screen under it. */
	void dismiss()
	{
		final Displayable message = shown();
		dispatch(Labels.dismissCommand);
		// Waits for any other screen, since the one under the message is not known here.
		await("the message to go", () -> shown() != message);
	}

	// ------------------------------------------------------------------ waiting

	void awaitContract()
	{
		await("the contract", () -> shown() instanceof TextScreen && APP_TITLE.equals(title()));
	}

	void awaitMainMenu()
	{
		await("the main menu", this::showsMainMenu);
	}

	/** Waits for the list screen with this title. */
	void awaitList(final String title)
	{
		await("the list " + title, () -> shown() instanceof Commands && title.equals(title()));
	}

	void awaitTitle(final String title)
	{
		await("a screen titled " + title, () -> title.equals(title()));
	}

	/** Waits for a dialog or form showing exactly this text. */
	void awaitText(final String text)
	{
		await("the text " + text, () -> text.equals(text()));
	}

	void await(String what, BooleanSupplier condition)
	{
		// Polls every 20 ms for up to PATIENCE. The failure names what is shown instead.
		long end = System.currentTimeMillis() + PATIENCE;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("waited for " + what + ", but " + describe() + " is shown");
			pause(20);
		}
	}

	/** Keeps checking for a while that the condition stays true. */
	void holds(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			// Fails at the first check that finds the condition false.
			if (!condition.getAsBoolean()) fail("expected " + what + ", but " + describe() + " is shown");
			pause(20);
		}
	}

	String describe()
	{
		Displayable shown = shown();
		if (shown == null) return "nothing";
		String text = text();
		return shown.getClass().getName() + " '" + title() + "'" + (text == null ? "" : " saying '" + text + "'");
	}

	// ------------------------------------------------------------------ the app's objects

	MainController controller()
	{
		return (MainController) read(midlet, MainMidlet.class, "controller");
	}

	/** A private field of the app's object, for what the app keeps but does not show. */
	private static Object read(Object owner, Class<?> declaring, String name)
	{
		try
		{
			Field field = declaring.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the action on the emulator's event thread and waits for it. */
	static void onEventThread(final Runnable action)
	{
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] thrown = new Throwable[1];
		// Failures on the event thread are caught and rethrown here, so they fail the test instead
		// of being lost. The wait is bounded by PATIENCE.
		Labels.display.callSerially(() -> {
			try
			{
				action.run();
			}
			catch (Throwable t)
			{
				thrown[0] = t;
			}
			finally
			{
				done.countDown();
			}
		});
		try
		{
			if (!done.await(PATIENCE, TimeUnit.MILLISECONDS)) fail("the event thread did not run the action");
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	private CommandBar commandBar()
	{
		MenuCanvas screen = screen();
		if (screen == null) fail("no menu screen shown: " + describe());
		return (CommandBar) read(screen, MenuCanvas.class, "commandBar");
	}

	private ChoiceGroup rowGroup()
	{
		MenuCanvas screen = screen();
		if (!(screen instanceof Commands)) fail("no list shown: " + describe());
		// A list keeps its rows in its first item, a ChoiceGroup.
		return (ChoiceGroup) screen.menu.getItem(0);
	}
}
