import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The server's replies, encrypted as it sends them, decrypted and parsed
 * with the operation RequestManager.processResponse uses for each.
 */
public class XmlResponseParserTest
{
	/**
	 * Operation codes for parseResponse; each reply must be parsed with the code of the request it
	 * answers.
	 */
	private static final int LIST = 0, LOCATE = 1, SERVICES = 2, STATUS = 3, TIMETABLES = 4, TRIPS = 5;

	@Test
	public void theListGivesLocatablesWithTheirAliasesAndLocators() throws Exception
	{
		Vector contacts = parse(LIST, "<FAF>\n" + pair("LOCATABLE", "1") + pair("MSISDN", "600000002") + pair("ALIAS", "Maria")
				+ pair("LOCATABLE", "2") + pair("MSISDN", "600000003") + pair("ALIAS", "")
				+ pair("LOCATOR", "1") + pair("MSISDN", "600000004") + pair("LOCATOR", "2") + pair("MSISDN", "600000005") + "</FAF>");
		assertEquals(4, contacts.size());
		assertContact(contacts.get(0), "LOCATABLE", "600000002", "Maria");
		assertContact(contacts.get(1), "LOCATABLE", "600000003", "");
		assertContact(contacts.get(2), "LOCATOR", "600000004", "");
		assertContact(contacts.get(3), "LOCATOR", "600000005", "");
		// A list with no entries gives an empty Vector, not null.
		assertTrue(parse(LIST, "<FAF></FAF>").isEmpty());
	}

	@Test
	public void aLocationGivesOnePointWithAmpersandsEscaped() throws Exception
	{
		Vector points = parse(LOCATE, "<FAF>\n<CALLES>Calle Mayor 1</CALLES>\n<X>-3.70740</X>\n<Y>40.41530</Y>\n"
				+ "<LITERAL>Maria esta en Mayor & Arenal</LITERAL>\n<MAPA>http://127.0.0.1:8080/faf/map?P=600000002_1718000000%2034</MAPA>\n</FAF>");
		assertEquals(1, points.size());
		MapPoint point = (MapPoint) points.get(0);
		assertEquals("Calle Mayor 1", point.streets);
		assertEquals("-3.70740", point.x);
		assertEquals("40.41530", point.y);
		// The parser turns '&' into %26, and cleanText turns it back for display. The %20 in the
		// map URL is left untouched.
		assertEquals("Maria esta en Mayor %26 Arenal", point.literal);
		assertEquals("http://127.0.0.1:8080/faf/map?P=600000002_1718000000%2034", point.mapUrl);
	}

	@Test
	public void statusRepliesGiveOkTheInfoTextOrNothing() throws Exception
	{
		// An OK with no code or text still gives three elements, with empty strings.
		assertEquals(Arrays.asList("OK", "", ""), parse(STATUS, "<FAF><OK></OK></FAF>"));
		assertEquals(Arrays.asList("OK", "0", "Operacion realizada"), parse(STATUS, "<FAF><OK code=\"0\">Operacion realizada</OK></FAF>"));
		assertEquals("Localizable: SI. Le pueden localizar 2 numeros.",
				parse(STATUS, "<FAF><INFO>Localizable: SI. Le pueden localizar 2 numeros.</INFO></FAF>").get(1));
		// A reply with neither OK nor INFO gives no elements.
		assertTrue(parse(STATUS, "<FAF></FAF>").isEmpty());
		// A non-ASCII Latin-1 letter must survive padding, encryption and decryption.
		assertEquals("Localizaci\u00f3n activada", parse(STATUS, "<FAF><INFO>Localizaci\u00f3n activada</INFO></FAF>").get(1));
	}

	@Test
	public void everyCompleteServiceOrPointIsKept() throws Exception
	{
		// A point needs X, Y, LITERAL and MAPA but no CALLES. A service needs all six properties.
		String service = "", point = "<X>-3.7</X>\n<Y>40.4</Y>\n<LITERAL>Maria</LITERAL>\n<MAPA>http://127.0.0.1/faf/map?P=1%2034</MAPA>\n";
		for (String key : new String[] { "SERVICE", "NAME", "TEL", "ADDRESS", "COD_PROV", "LINK" })
			service += "<PROPERTY NAME=\"" + key + "\">" + key.toLowerCase() + "</PROPERTY>\n";
		assertEquals(2, parse(SERVICES, "<FAF>\n" + service + service + "</FAF>").size());
		assertEquals(2, parse(LOCATE, "<FAF>\n" + point + point + "</FAF>").size());
	}

	@Test
	public void theTimetablesGiveOneBatchPerLocator() throws Exception
	{
		// Each LOCATORTIME starts a new batch, and TIMETABLE numbers restart at 1 inside it. count
		// is the number of timetables in the batch.
		Vector batches = parse(TIMETABLES, "<FAF>\n" + pair("LOCATORTIME", "1") + pair("MSISDN", "600000004")
				+ timetable("1", "L", "V", "08:30", "23:59") + timetable("2", "S", "D", "10:00", "22:00")
				+ pair("LOCATORTIME", "2") + pair("MSISDN", "600000005") + timetable("1", "L", "D", "00:00", "23:59") + "</FAF>");
		assertEquals(2, batches.size());
		LocationBatch first = (LocationBatch) batches.get(0), second = (LocationBatch) batches.get(1);
		assertEquals("600000004", first.label);
		assertEquals(2, first.count);
		assertEntry(first.entries[0], "L", "V", "08:30", "23:59");
		assertEntry(first.entries[1], "S", "D", "10:00", "22:00");
		assertEquals("600000005", second.label);
		assertEquals(1, second.count);
		assertEntry(second.entries[0], "L", "D", "00:00", "23:59");
	}

	@Test
	public void theTripGivesOnePointPerTripData() throws Exception
	{
		Vector trip = parse(TRIPS, "<FAF>\n" + tripData("1", "600000000 esta en Calle Mayor 1.", "05/03/2013 14:07:00")
				+ tripData("2", "600000000 esta en Calle Mayor 9.", "05/03/2013 14:37:00") + "</FAF>");
		assertEquals(2, trip.size());
		TripData first = (TripData) trip.get(0), second = (TripData) trip.get(1);
		// MONITOR ends up in name, and the date text is kept unformatted.
		assertEquals(Arrays.asList("600000009", "600000000 esta en Calle Mayor 1.", "-3.70740", "40.41530", "300", "05/03/2013 14:07:00"),
				Arrays.asList(first.name, first.message, first.x, first.y, first.uncertainty, first.findDate));
		assertEquals("600000000 esta en Calle Mayor 9.", second.message);
		assertEquals("05/03/2013 14:37:00", second.findDate);
	}

	@Test
	public void anErrorGivesItsCodeAndMessageWhateverTheOperation() throws Exception
	{
		String error = "<FAF><ERROR code=\"21\">El numero 600000004 ya esta en su lista</ERROR></FAF>";
		for (int operation : new int[] { LIST, LOCATE, STATUS, TIMETABLES, TRIPS })
		{
			// subList, because only the first three elements are fixed.
			assertEquals("operation " + operation, Arrays.asList("ERROR", "21", "El numero 600000004 ya esta en su lista"),
					parse(operation, error).subList(0, 3));
		}
	}

	// ------------------------------------------------------------------ replies as the server writes them

	private static Vector parse(int operation, String xml) throws Exception
	{
		byte[] body = ScriptedServer.encrypt(xml).getBytes("US-ASCII");
		// The body goes through the same encryption as the servers' replies, then through the
		// app's decryption.
		DataInputStream decrypted = new CryptoHelper().decrypt(new DataInputStream(new ByteArrayInputStream(body)));
		return new XmlResponseParser(false, decrypted).parseResponse(operation);
	}

	private static String pair(String key, String value)
	{
		// The key/value layout the servers use for list-like replies.
		return "<ATTRIBUTE name=\"" + key + "\"></ATTRIBUTE>\n<VALUE value=\"" + value + "\"></VALUE>\n";
	}

	private static String timetable(String number, String dayStart, String dayEnd, String timeStart, String timeEnd)
	{
		return pair("TIMETABLE", number) + pair("DAYINI", dayStart) + pair("DAYFIN", dayEnd) + pair("TIMEINI", timeStart)
				+ pair("TIMEEND", timeEnd);
	}

	private static String tripData(String number, String message, String findDate)
	{
		return pair("TRIPDATA", number) + pair("MONITOR", "600000009") + pair("MESSAGE", message) + pair("X", "-3.70740")
				+ pair("Y", "40.41530") + pair("UNCERTAINTY", "300") + pair("FINDDATE", findDate);
	}

	private static void assertContact(Object contact, String kind, String number, String alias)
	{
		LocatorAttribute attribute = (LocatorAttribute) contact;
		// String literals are interned, so the parser must hand back its own constant rather than
		// a copy with equal text.
		assertSame("the screens compare the kind by reference", kind, attribute.kind);
		assertEquals(number, attribute.number);
		assertEquals(alias, attribute.alias);
	}

	private static void assertEntry(LocationEntry entry, String dayStart, String dayEnd, String timeStart, String timeEnd)
	{
		assertEquals(Arrays.asList(dayStart, dayEnd, timeStart, timeEnd),
				Arrays.asList(entry.dayStart, entry.dayEnd, entry.timeStart, entry.timeEnd));
	}
}
