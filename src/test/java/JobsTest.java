import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of the app: the real MIDlet in MicroEmulator against the stand-in server,
 * driven through its screens. Each test starts the app afresh (a first run) and a fresh server.
 */
public class JobsTest
{
	/**
	 * The server's lookups for alias, locators and schedule are keyed by this number, the
	 * subscriber the phone acts as unless setCurrent changes it.
	 */
	private static final String SUBSCRIBER = "600000000";

	private LocationServer server;
	private int port;
	private Phone phone;

	@Before
	public void startServer() throws Exception
	{
		server = new LocationServer(Phone.SUBSCRIBERS);
		// The port returned here is the one each launch writes into the JAD's Server-URL.
		port = server.start(0);
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
	}

	@Test
	public void startShowsTheContractOnlyUntilItIsAccepted() throws Exception
	{
		phone = Phone.launch(port);
		assertTrue(phone.showsSplash());
		phone.awaitContract();
		assertTrue(phone.text().startsWith("Bienvenido a Localízame de Telered."));
		assertEquals(asList("Acepto", "Deniego"), phone.commands());
		phone.command("Deniego");
		phone.await("the MIDlet to end", phone::ended);

		// The relaunch shows the contract again: denying it stored no acceptance.
		phone = Phone.launch(port);
		phone.awaitContract();
		phone.command("Acepto");
		phone.awaitMainMenu();
		assertEquals(asList("Buscar", "Quién me localiza", "Ajustes", "Excursión", "Archivo"), phone.rows());
		phone.await("the INFO text", () -> "Localizable: SI. Le pueden localizar 2 numeros. Ninguna excursion en curso."
				.equals(phone.subtitle()));

		// A later start reads the stored acceptance: the splash leads to the main menu.
		Phone.onEventThread(() -> new MainController(phone.midlet));
		phone.await("the splash", phone::showsSplash);
		// The assertion inside the condition fails at the first poll that finds the contract,
		// instead of waiting out the patience.
		phone.await("the main menu, never the contract", () -> {
			assertFalse(phone.shown() instanceof TextScreen);
			return phone.showsMainMenu();
		});
	}

	@Test
	public void leavingAsksFirst() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		phone.command("Salir");
		phone.awaitText("¿Desea abandonar la aplicación?");
		phone.command("Cancelar");
		phone.awaitMainMenu();
		assertFalse(phone.ended());

		phone.command("Salir");
		phone.awaitText("¿Desea abandonar la aplicación?");
		phone.command("Aceptar");
		phone.await("the MIDlet to end", phone::ended);
	}

	@Test
	public void searchListsThePeopleICanLocate() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSearch();
		assertEquals(asList("\n600000001", "Maria\n600000002", "\n600000003"), phone.rows());
	}

	@Test
	public void locatingShowsTheServersTextOrItsError() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSearch();
		phone.choose("Maria");
		phone.awaitTitle("Localización");
		assertTrue(phone.text(), phone.text().startsWith("Maria (600000002) esta en Calle de Preciados "));
		assertTrue(phone.commands().containsAll(asList("Guardar", "Ver mapa", "Ayuda")));

		phone.command("Salir");
		phone.awaitList("Buscar");
		// The stand-in now answers for a subscriber whom 600000003 does not allow to locate it.
		server.setCurrent("600000001");
		phone.select("600000003");
		phone.command("Buscar");
		phone.awaitText("No esta autorizado a localizar el telefono 600000003");
		assertEquals("Error", phone.title());
		phone.dismiss();
		assertEquals("Buscar", phone.title());
	}

	@Test
	public void renamingSetsTheAliasButRefusesSpaces() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSearch();
		openRenameForm("600000001");
		phone.type("733#7"); // P, e (3 twice), a space, p
		phone.command("Aceptar");
		phone.awaitText("El alias no puede contener espacios.");
		phone.dismiss();
		// After the refusal the field keeps what was typed. Two deletes take "Pe p" down to "Pe",
		// and "72" then makes "Pepa".
		assertEquals("Pe p", phone.text());
		phone.dispatch(TextFieldItem.deleteCommand);
		phone.dispatch(TextFieldItem.deleteCommand);
		phone.type("72"); // p, a: "Pepa"
		phone.command("Aceptar");
		phone.awaitText("Alias modificado.");
		phone.dismiss();
		assertEquals(asList("Pepa\n600000001", "Maria\n600000002", "\n600000003"), phone.rows());
		assertEquals("Pepa", server.alias(SUBSCRIBER, "600000001"));

		openRenameForm("Maria");
		// Accepting the form for Maria without typing clears the alias: the row loses the name and
		// the server keeps none.
		phone.command("Aceptar");
		phone.awaitText("Alias modificado.");
		phone.dismiss();
		assertEquals(asList("Pepa\n600000001", "\n600000002", "\n600000003"), phone.rows());
		assertNull(server.alias(SUBSCRIBER, "600000002"));

		openRenameForm("600000003");
		phone.type("2");
		// Cancelling sends nothing, so 600000003 still has no alias even though a key was typed.
		phone.command("Cancelar");
		phone.awaitList("Buscar");
		assertEquals(asList("Pepa\n600000001", "\n600000002", "\n600000003"), phone.rows());
		assertNull(server.alias(SUBSCRIBER, "600000003"));
	}

	@Test
	public void theMapZoomsAndPans() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSearch();
		locate("Maria");
		phone.command("Ver mapa");
		int[] closest = awaitMap();

		// The map opens at the closest zoom, so zooming in is refused. The labels carry the keys 5
		// and 0 that the later presses use.
		phone.command("Acercar[5]");
		phone.awaitText("El zoom se encuentra al máximo.");
		phone.dismiss();
		phone.command("Alejar[0]");
		int[] wider = awaitPictureOtherThan(closest);
		phone.command("Vista inicial");
		awaitPicture(closest);
		phone.command("Vista inicial");
		phone.awaitText("Usted ya se encuentra en la vista inicial.");
		phone.dismiss();

		phone.press('0');
		awaitPicture(wider);
		phone.press('5');
		awaitPicture(closest);
		phone.press(Phone.LEFT);
		// pixels() repaints synchronously, so no wait is needed after a pan. Panning right undoes
		// the left pan exactly.
		assertFalse(Arrays.equals(closest, phone.pixels()));
		phone.press(Phone.RIGHT);
		assertArrayEquals(closest, phone.pixels());
	}

	@Test
	public void archivingStoresTheLocationAndOverwritesTheOldestOfTen() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		MainController controller = phone.controller();
		// Nine rows, dated 10:01 to 10:09, so that Maria's save makes ten without a prompt and the
		// next save finds the archive full. Persona 1 is the oldest.
		for (int i = 1; i <= 9; i++) controller.locationStore.insertLocation("Persona " + i, "01/06/2024 10:0" + i, "Texto " + i, "-3.7", "300", "", "");
		openSearch();
		locate("Maria");
		phone.command("Guardar");
		// The double space is part of the app's text, and awaitText compares exactly.
		phone.awaitText("Localización archivada  correctamente.");
		phone.dismiss();
		// Once saved, the location no longer offers Guardar.
		assertFalse(phone.commands().contains("Guardar"));
		assertEquals(10, controller.countLocations());

		phone.command("Salir");
		phone.awaitList("Buscar");
		locate("600000001");
		phone.command("Guardar");
		phone.awaitText(" Archivo lleno.\n ¿Desea sobreescribir la localización más antigua?");
		phone.command("Aceptar");
		phone.awaitText("Localización archivada  correctamente.");
		String[][] stored = controller.getLocations();
		assertEquals(10, controller.countLocations());
		// Listed newest first: 600000001, Maria, then Persona 9 down to Persona 2. Persona 1 was
		// the one overwritten.
		assertEquals("600000001", stored[0][0]);
		// The name column holds the row as shown, the number without an alias, while the text
		// carries the server's name for it.
		assertTrue(stored[0][2], stored[0][2].startsWith("Lucia Fernandez (600000001) esta en Calle de Alcala "));
		assertEquals("Maria", stored[1][0]);
		assertEquals("Persona 2", stored[9][0]);
	}

	@Test
	public void theArchiveShowsMapsAndDeletesItsLocations() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSearch();
		archive("Maria");
		archive("600000001");
		phone.command("Atrás");
		phone.awaitMainMenu();
		phone.choose("Archivo");
		phone.awaitList("Archivo (2)");
		assertEquals(2, phone.rows().size());

		phone.select("Maria");
		phone.command("Ver localización");
		phone.awaitTitle("Localización");
		assertTrue(phone.text(), phone.text().startsWith("Maria (600000002) esta en Calle de Preciados "));
		assertFalse(phone.commands().contains("Guardar"));
		phone.command("Salir");
		phone.awaitList("Archivo (2)");

		phone.select("Maria");
		phone.command("Ver mapa");
		awaitMap();
		phone.command("Atrás");
		phone.awaitList("Archivo (2)");

		phone.select("Maria");
		phone.command("Borrar");
		phone.awaitText("¿Desea borrar esta localización?");
		phone.command("Aceptar");
		phone.awaitList("Archivo (1)");
		assertEquals(1, phone.rows().size());
		assertTrue(phone.rows().get(0), phone.rows().get(0).startsWith("600000001\n "));
	}

	@Test
	public void addingAndRemovingWhoMayLocateMe() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		phone.choose("Quién me localiza");
		phone.awaitList("Quién me localiza");
		assertEquals(asList("\n600000004", "\n600000005"), phone.rows());

		phone.command("Agregar");
		phone.await("the number form", () -> phone.shown() instanceof ItemForm);
		// Eight digits are refused. The field keeps them, so one more digit makes a valid nine.
		phone.type("60000000");
		phone.command("Aceptar");
		phone.awaitText("Número de teléfono no válido, ha de tener 9 dígitos.");
		phone.dismiss();
		phone.type("6");
		phone.command("Aceptar");
		phone.awaitText("Número de teléfono agregado.");
		phone.dismiss();
		assertEquals(asList("\n600000004", "\n600000005", "\n600000006"), phone.rows());
		assertEquals(asList("600000004", "600000005", "600000006"), server.locators(SUBSCRIBER));

		phone.select("600000004");
		phone.command("Eliminar");
		phone.awaitText("¿Desea no permitir que este número le localice?");
		phone.command("Aceptar");
		phone.awaitText("Número de teléfono eliminado.");
		phone.dismiss();
		assertEquals(asList("\n600000005", "\n600000006"), phone.rows());
		assertEquals(asList("600000005", "600000006"), server.locators(SUBSCRIBER));
	}

	@Test
	public void beingLocatableOrNot() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSettings();
		phone.choose("No localizable");
		phone.awaitText("¿Desea no ser localizado?");
		phone.command("Aceptar");
		phone.awaitText("Localización desactivada.");
		assertFalse(server.isLocatable(SUBSCRIBER));
		phone.dismiss();

		phone.choose("Localizable");
		phone.awaitText("¿Desea permitir que lo localicen?");
		phone.command("Cancelar");
		phone.awaitList("Ajustes");
		// Cancelling leaves the server's state as the previous step set it.
		assertFalse(server.isLocatable(SUBSCRIBER));

		phone.choose("Localizable");
		phone.awaitText("¿Desea permitir que lo localicen?");
		phone.command("Aceptar");
		phone.awaitText("Localización activada.");
		assertTrue(server.isLocatable(SUBSCRIBER));
	}

	@Test
	public void theScheduleIsSetShownAndRestoredForEachLocator() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSettings();
		phone.choose("Modificar horario");
		phone.awaitTitle("Modificar horario");
		phone.command("Aceptar");
		phone.awaitText("Debe introducir un horario.");
		phone.dismiss();
		// Four fields in turn: weekday start and end, then weekend start and end. A weekend end of
		// 0000 is stored as 23:59.
		phone.type("0830");
		phone.press(Phone.DOWN);
		phone.type("2200");
		phone.press(Phone.DOWN);
		phone.type("1000");
		phone.press(Phone.DOWN);
		phone.type("0000");
		phone.command("Aceptar");
		phone.awaitText("Horario modificado.");
		// The one schedule is applied to every locator of the subscriber.
		assertEquals("L-V 08:30-22:00 S-D 10:00-23:59", server.schedule(SUBSCRIBER, "600000004"));
		assertEquals("L-V 08:30-22:00 S-D 10:00-23:59", server.schedule(SUBSCRIBER, "600000005"));
		phone.dismiss();

		phone.choose("Consultar horario");
		phone.awaitTitle("Consultar horario");
		assertEquals("Los siguientes números pueden localizarte en estos horarios:\n\n"
				+ "600000004\n  L a V: 08:30 a 22:00\n  S a D: 10:00 a 23:59\n\n"
				+ "600000005\n  L a V: 08:30 a 22:00\n  S a D: 10:00 a 23:59\n\n", phone.text());
		phone.dismiss();

		phone.choose("Restaurar horario");
		phone.awaitText("Horario de localizacion restaurado: Lunes a Domingo de 00:00 a 23:59");
		assertEquals("L-D 00:00-23:59", server.schedule(SUBSCRIBER, "600000004"));
		assertEquals("L-D 00:00-23:59", server.schedule(SUBSCRIBER, "600000005"));
	}

	@Test
	public void anExcursionStartsEndsAndShowsItsPositions() throws Exception
	{
		long tenInMadrid = 1718006400000L; // 10/06/2024 10:00 in Madrid
		server.setClock(tenInMadrid);
		phone = Phone.startAtMainMenu(port);
		phone.choose("Excursión");
		phone.awaitList("Excursión");
		phone.choose("Iniciar excursión");
		awaitField("Duración de la excursión (3, 6 ó 12 horas)");
		// Only 3, 6 or 12 are accepted; 4 is refused before any request.
		phone.type("4");
		phone.command("Aceptar");
		phone.awaitText("La duración de la excursión debe ser 3, 6 ó 12 horas.");
		phone.dismiss();
		phone.type("3");
		phone.command("Aceptar");
		awaitField("Número de teléfono del monitor");
		phone.type("600000009");
		phone.command("Aceptar");
		phone.awaitText("Excursión iniciada");
		assertTrue(server.excursionRunning(SUBSCRIBER));
		phone.dismiss();

		// The excursion ends 90 minutes after it started, inside its 3 hours. Positions every 30
		// minutes give four rows: 10:00, 10:30, 11:00 and 11:30.
		server.setClock(tenInMadrid + 90 * 60000);
		phone.choose("Finalizar excursión");
		phone.awaitText("Excursión finalizada");
		assertFalse(server.excursionRunning(SUBSCRIBER));
		phone.dismiss();

		phone.choose("Ver última excursión");
		phone.awaitList("Ver excursión");
		assertEquals(asList("600000000 esta ...\n 10/06/2024 10:00", "600000000 esta ...\n 10/06/2024 10:30",
				"600000000 esta ...\n 10/06/2024 11:00", "600000000 esta ...\n 10/06/2024 11:30"), phone.rows());
		// Rows are matched by containment, so the time alone picks the second row.
		phone.choose("10:30");
		phone.awaitTitle("Localización");
		assertTrue(phone.text(), phone.text().startsWith("600000000 esta en Calle Mayor "));
	}

	@Test
	public void helpExplainsTheScreenAndTheSelectedRow() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSearch();
		phone.command("Ayuda");
		phone.awaitTitle("Buscar personas");
		assertTrue(phone.text().startsWith("Seleccione el número de la lista que desee localizar"));
		phone.dismiss();
		assertEquals("Buscar", phone.title());
		phone.command("Atrás");
		phone.awaitMainMenu();

		openSettings();
		phone.select("Consultar horario");
		phone.command("Ayuda");
		phone.awaitText("Conozca los horarios en que usted estará localizable por las personas que haya autorizado.");
		phone.dismiss();
		assertEquals("Ajustes", phone.title());
		phone.command("Salir");
		phone.awaitMainMenu();

		phone.choose("Excursión");
		phone.awaitList("Excursión");
		phone.select("Ver última excursión");
		phone.command("Ayuda");
		phone.awaitText("Visualice las excursiones almacenadas una vez hayan finalizado.");
		// Help on the excursion menu is titled with the selected row rather than the list.
		assertEquals("Ver última excursión", phone.title());
	}

	@Test
	public void cancellingReturnsToTheScreenAndIgnoresTheLateReply() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		openSettings();
		ScriptedServer silent = new ScriptedServer(null);
		// baseUrl is static on HttpConnectionThread, so it is put back in the finally block;
		// otherwise later tests in the same JVM would send their requests to this stopped server.
		String baseUrl = HttpConnectionThread.baseUrl;
		try
		{
			HttpConnectionThread.baseUrl = silent.baseUrl();
			phone.choose("Consultar horario");
			phone.await("the request to wait", () -> phone.shown() instanceof WaitCanvas && silent.waiting != null);
			final WaitCanvas answered = (WaitCanvas) phone.shown();
			silent.answerLate("<FAF><ERROR code=\"30\">Sin horario</ERROR></FAF>");
			phone.awaitText("Sin horario");
			final int frame = frameOf(answered);
			// The animation moves every 500 ms, so 1200 ms spans at least two ticks; an unchanged
			// frame shows the wait screen stopped once the error replaced it.
			phone.holds("the wait screen to stop once hidden", () -> frameOf(answered) == frame, 1200);
			phone.dismiss();

			// Cleared so that the next wait sees the new request and not the one already answered.
			silent.waiting = null;
			phone.choose("Consultar horario");
			phone.await("the request to wait", () -> phone.shown() instanceof WaitCanvas && silent.waiting != null);
			final WaitCanvas waitCanvas = (WaitCanvas) phone.shown();
			Phone.onEventThread(() -> waitCanvas.commandAction(waitCanvas.cancelCommand, waitCanvas));
			phone.awaitList("Ajustes");
			// This reply comes after the cancel and must change nothing: the settings menu has to
			// stay for the whole second.
			silent.answerLate("<FAF><ERROR code=\"30\">Respuesta tardia</ERROR></FAF>");
			phone.holds("the settings menu", () -> "Ajustes".equals(phone.title()), 1000);
		}
		finally
		{
			HttpConnectionThread.baseUrl = baseUrl;
			silent.stop();
		}
	}

	@Test
	public void withoutTheServerTheNoNetworkScreenShowsOverTheMainMenu() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		phone.choose("Excursión");
		phone.awaitList("Excursión");
		// Stopped mid-session: after the message is dismissed the app falls back to the main menu,
		// not the excursion list.
		server.stop();
		phone.choose("Finalizar excursión");
		phone.awaitText("No existe conexión de red. No es posible utilizar los servicios que ofrece Localízame, para "
				+ "volver a utilizarlos debe salir de la aplicación y seleccionar la posibilidad de acceso a red.");
		phone.dismiss();
		assertTrue(phone.showsMainMenu());
	}

	// ------------------------------------------------------------------ steps shared by the jobs

	/** The frame the wait screen shows: its animation moves it on every 500 ms. */
	private static int frameOf(WaitCanvas waitCanvas)
	{
		try
		{
			// The frame is a private field, so it is read reflectively. A renamed field fails the
			// test through the AssertionError.
			java.lang.reflect.Field frame = WaitCanvas.class.getDeclaredField("frame");
			frame.setAccessible(true);
			return frame.getInt(waitCanvas);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private void openSearch()
	{
		phone.choose("Buscar");
		phone.awaitList("Buscar");
	}

	private void openSettings()
	{
		phone.choose("Ajustes");
		phone.awaitList("Ajustes");
	}

	private void openRenameForm(String row)
	{
		phone.select(row);
		phone.command("Modificar alias");
		phone.awaitTitle("Modificar alias");
	}

	/** From the search list, locates the person on that row. */
	private void locate(String row)
	{
		phone.choose(row);
		phone.awaitTitle("Localización");
	}

	/** From the search list, locates and archives the person on that row, and comes back. */
	private void archive(String row)
	{
		locate(row);
		phone.command("Guardar");
		phone.awaitText("Localización archivada  correctamente.");
		phone.dismiss();
		phone.command("Salir");
		phone.awaitList("Buscar");
	}

	private void awaitField(final String label)
	{
		// Both excursion steps are ItemForms, so the label of the first item tells them apart.
		phone.await("the field " + label, () -> phone.screen() instanceof ItemForm && label.equals(phone.screen().menu.getItem(0).label));
	}

	/** Waits for the map screen and returns its picture. */
	private int[] awaitMap()
	{
		phone.await("the map", () -> phone.shown() instanceof MapCanvas);
		return phone.pixels();
	}

	/** Waits for the map screen to show this picture again. */
	private void awaitPicture(final int[] picture)
	{
		phone.await("the same map as before", () -> phone.shown() instanceof MapCanvas && Arrays.equals(picture, phone.pixels()));
	}

	private int[] awaitPictureOtherThan(final int[] picture)
	{
		phone.await("another map", () -> phone.shown() instanceof MapCanvas && !Arrays.equals(picture, phone.pixels()));
		return phone.pixels();
	}
}
