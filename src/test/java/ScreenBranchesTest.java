import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Choice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The branches of the screens that the jobs pass by: empty lists, refusals before any request, and
 * replies that change nothing.
 */
public class ScreenBranchesTest
{
	private LocationServer server;
	private int port;
	private Phone phone;

	@Before
	public void startServer() throws Exception
	{
		server = new LocationServer(Phone.SUBSCRIBERS);
		port = server.start(0);
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
	}

	@Test
	public void withoutContactsTheListsExplainAndTheSettingsRefuse() throws Exception
	{
		// This subscriber has no one to locate and no one who may locate it.
		server.setCurrent("600000009");
		phone = Phone.startAtMainMenu(port);
		phone.choose("Buscar");
		phone.awaitText("La lista de contactos a buscar está vacía.\nPara tener contactos a los que poder buscar dichos "
				+ "contactos le deben agregar a la lista de  quien me puede localizar.");
		// The explanation appears within the search screen itself, and the screen must not move
		// on.
		phone.holds("the search's explanation", () -> "Buscar".equals(phone.title()), 300);
		phone.command("Atrás");
		phone.awaitMainMenu();

		phone.choose("Quién me localiza");
		phone.awaitText("La lista de contactos que le pueden localizar está vacía.\nPara tener contactos que le puedan "
				+ "localizar utilice la opción agregar del menú de opciones.");
		// The empty locator screen still offers Agregar.
		assertTrue(phone.commands().contains("Agregar"));
		phone.command("Salir");
		phone.awaitMainMenu();

		phone.choose("Ajustes");
		phone.awaitList("Ajustes");
		refused("Localizable", "No tiene contactos que le puedan localizar para modificar su estado de localización.");
		refused("No localizable", "No tiene contactos que le puedan localizar para modificar su estado de localización.");
		refused("Modificar horario", "No tiene usuarios que le puedan localizar para modificar su horario de localización.");
		refused("Restaurar horario", "No tiene usuarios que le puedan localizar para restaurar su horario de localización.");
		refused("Consultar horario", "No tiene contactos que le puedan localizar");
	}

	@Test
	public void aRefusedAddLeavesTheLocatorListAsItWas() throws Exception
	{
		phone = Phone.startAtMainMenu(port);
		phone.choose("Quién me localiza");
		phone.awaitList("Quién me localiza");
		phone.command("Agregar");
		phone.await("the number form", () -> phone.shown() instanceof ItemForm);
		phone.type("600000005");
		phone.command("Aceptar");
		// A number already in the list is refused, and the rows stay as they were.
		phone.awaitText("El numero 600000005 ya esta en su lista");
		phone.dismiss();
		assertEquals(asList("\n600000004", "\n600000005"), phone.rows());
	}

	@Test
	public void anEmptyReplyShowsTheGenericErrorOverTheScreen() throws Exception
	{
		// Every request gets an empty FAF reply. The first request is the one sent after Acepto.
		ScriptedServer empty = new ScriptedServer("<FAF></FAF>");
		try
		{
			phone = Phone.launch(empty.port());
			phone.awaitContract();
			phone.command("Acepto");
			phone.awaitText("Error en la petición al servidor. Inténtelo de nuevo.");
			phone.dismiss();
			assertTrue(phone.showsMainMenu());
		}
		finally
		{
			empty.stop();
		}
	}

	@Test
	public void aMultipleListMarksAnExpandedItemOpensAndAScreenWithoutMenuPaints() throws Exception
	{
		phone = Phone.launch(port);
		phone.awaitContract();
		Commands list = new Commands("Marcas", Choice.MULTIPLE, Labels.LIST_STYLE);
		list.append("Uno", null, Labels.LIST_ITEM_STYLE);
		show(list);
		phone.command("Mark");
		assertTrue(((ChoiceItem) ((ChoiceGroup) list.menu.getItem(0)).getItem(0)).selected);

		ItemForm form = new ItemForm("Más", Labels.FORM_STYLE);
		ExpandableItem more = new ExpandableItem(Labels.okCommand, new TextElement(null, "Todo el texto", null), null);
		// The item is expanded before it is added, so RIGHT opens its preview.
		more.expanded = true;
		form.appendItem(more);
		show(form);
		phone.press(Phone.RIGHT); // opens the preview of the full content
		// These paints only have to finish without throwing, which onEventThread would rethrow.
		phone.pixels();

		MenuCanvas bare = new MenuCanvas("Sin menú", null, false)
		{
			public String getScreenName()
			{
				return "alert";
			}
		};
		show(bare);
		phone.pixels();
	}

	@Test
	public void aRowWrapsAtItsFirstWidthAndAlignsItsItemsToItsBottom() throws Exception
	{
		phone = Phone.launch(port);
		TextElement tall = new TextElement(null, "a\nb", null), low = new TextElement(null, "c", null);
		low.setFlags(0x220);
		Container row = new Container(false);
		row.addItem(tall);
		row.addItem(low);
		row.layout(200, 200);
		// With room to spare, the lower item sits at the bottom of the row: its position is the
		// height difference.
		assertEquals(tall.height - low.height, low.position);
		// As an open ExpandableItem lays out its preview: the first width, and 0 for the lines after it.
		row.layout(200, 0);
		assertEquals(tall.position, low.position);
	}

	/** Shows the screen and waits until it is shown. */
	private void show(final MenuCanvas screen)
	{
		Phone.onEventThread(() -> Labels.display.setCurrent(screen));
		// setCurrent takes effect later, so the wait also checks isShown.
		phone.await("the screen", () -> phone.shown() == screen && screen.isShown());
	}

	/** On the settings menu, the row is refused with this message, which returns to the menu. */
	private void refused(String row, String message)
	{
		phone.choose(row);
		phone.awaitText(message);
		phone.dismiss();
		assertEquals("Ajustes", phone.title());
	}
}
