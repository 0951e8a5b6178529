import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text formats of the screens; each leaves its own output as it is. */
public class ScreenHelperTest
{
	@Test
	public void datesBecomeDayMonthYearAndTime()
	{
		String formatted = ScreenHelper.formatDate("Tue Mar 05 14:07:00 GMT 2013");
		assertEquals("05/03/2013 14:07", formatted);
		assertEquals(formatted, ScreenHelper.formatDate(formatted));
		assertEquals("Tue Xyz 05 14:07:00 GMT 2013", ScreenHelper.formatDate("Tue Xyz 05 14:07:00 GMT 2013"));
		assertEquals("", ScreenHelper.formatDate(null));
	}

	@Test
	public void numbersKeepNineDigitsWithoutTheCountryCode()
	{
		String formatted = ScreenHelper.formatNumber("+34 600 000 000");
		assertEquals("600000000", formatted);
		assertEquals(formatted, ScreenHelper.formatNumber(formatted));
		assertEquals("600000002", ScreenHelper.formatNumber("0034600000002"));
		assertEquals("346000", ScreenHelper.formatNumber("346000"));
		assertEquals("", ScreenHelper.formatNumber(null));
	}

	@Test
	public void serverTextLosesControlCharactersAndGetsItsAmpersandsBack()
	{
		String cleaned = ScreenHelper.cleanText("Mayor %26 Arenal\u0005\u0000");
		assertEquals("Mayor & Arenal", cleaned);
		assertEquals(cleaned, ScreenHelper.cleanText(cleaned));
		assertEquals("http://host/faf/map?P=1%2034", ScreenHelper.cleanText("http://host/faf/map?P=1%2034"));
		assertEquals("", ScreenHelper.cleanText(null));
	}

	@Test
	public void precisionsAreWordedInMetresOrKilometres()
	{
		String metres = ScreenHelper.formatPrecision("250");
		assertEquals("+/- 250 mts", metres);
		assertEquals(metres, ScreenHelper.formatPrecision(metres));
		assertEquals("+/- 2.6 Kms", ScreenHelper.formatPrecision("2560"));
		assertEquals("", ScreenHelper.formatPrecision(""));
	}
}
