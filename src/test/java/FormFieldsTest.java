import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The form fields as the keypad drives them, each shown alone on a form of the running emulator:
 * multi-tap letters, the input modes of '*', digits, the maximum length, delete, and hh:mm times.
 */
public class FormFieldsTest
{
	private static Phone phone;

	@BeforeClass
	public static void startEmulator() throws Exception
	{
		// One emulator serves every test, and each test puts up its own form through show.
		phone = Phone.launch(1);
		phone.awaitContract();
	}

	@Test
	public void aKeyCyclesThroughItsCharactersUntilAnotherKeyOrASecondPasses()
	{
		TextFieldItem field = show(new TextFieldItem("Texto", "", 20, TextField.ANY, Labels.FIELD_STYLE));
		phone.type("22222"); // a, b, c, 2, á
		phone.type("33");
		phone.type("#");
		// Six presses cycle round once: a, b, c, 2, á, then a again.
		phone.type("222222"); // round to a again
		// The pause, longer than a second, commits the pending a, so the next 2 starts a new
		// letter.
		Phone.pause(1500);
		phone.type("2");
		assertEquals("áe aa", field.getText());
	}

	@Test
	public void theStarKeyStepsThroughTheInputModes()
	{
		TextFieldItem field = show(new TextFieldItem("Texto", "", 20, TextField.ANY, Labels.FIELD_STYLE));
		phone.type("*");
		assertEquals("Abc", phone.subtitle());
		phone.type("44#");
		phone.type("**");
		assertEquals("ABC", phone.subtitle());
		phone.type("2#");
		phone.type("*");
		assertEquals("123", phone.subtitle());
		phone.type("7");
		phone.type("**");
		assertEquals("abc", phone.subtitle());
		phone.type("2");
		// H comes from 44 in Abc, A from ABC, 7 from 123 and a from abc.
		assertEquals("H A 7a", field.getText());
	}

	@Test
	public void theStarKeyRightAfterALetterStillCapitalizesTheNext()
	{
		TextFieldItem field = show(new TextFieldItem("Texto", "", 20, TextField.ANY, Labels.FIELD_STYLE));
		// The star commits the pending g, yet Abc still applies to the next letter, so 2 gives A.
		phone.type("4*");
		assertEquals("Abc", phone.subtitle());
		phone.type("2");
		assertEquals("gA", field.getText());
	}

	@Test
	public void fieldsStopAtTheirMaximumLength()
	{
		TextFieldItem number = show(new TextFieldItem("Número", "", 9, TextField.NUMERIC, Labels.FIELD_STYLE));
		// * and # type nothing in a numeric field. Of the 10 digits only the first 9 are kept,
		// giving "600000001".
		phone.type("60*#00000012");
		assertEquals("600000001", number.getText());

		TextFieldItem alias = show(new TextFieldItem("Alias", "", 9, TextField.ANY, Labels.FIELD_STYLE));
		// Alternating keys commit each letter at once, and the tenth letter is refused at the
		// maximum of 9.
		phone.type("2323232323");
		assertEquals("adadadada", alias.getText());
	}

	@Test
	public void deleteDropsThePendingCharacterOrTheLastOneAndClearEmptiesTheField()
	{
		TextFieldItem field = show(new TextFieldItem("Texto", "", 20, TextField.ANY, Labels.FIELD_STYLE));
		phone.type("23");
		// Drops the pending d.
		phone.dispatch(TextFieldItem.deleteCommand);
		assertEquals("a", field.getText());
		phone.type("4#");
		phone.dispatch(TextFieldItem.deleteCommand);
		// Two deletes remove the space and the g that # committed.
		phone.dispatch(TextFieldItem.deleteCommand);
		assertEquals("a", field.getText());
		phone.dispatch(TextFieldItem.clearCommand);
		assertEquals("", field.getText());
	}

	@Test
	public void aTimeTakesFourDigitsOfAValidHourAndMinute()
	{
		TimeField time = show(new TimeField("", 2, null, Labels.TIME));
		// The placeholder stays shown until a valid time is complete.
		time.setText("hh:mm");
		// 24 is no hour, so all four digits are dropped.
		phone.type("2460");
		assertEquals("hh:mm", time.text);
		// 60 is no minute.
		phone.type("0860");
		assertEquals("hh:mm", time.text);
		// * is no digit and is passed on, so 0830 gives 08:30.
		phone.type("*0830");
		assertEquals("08:30", time.text);
		Calendar value = Calendar.getInstance();
		value.setTime((Date) time.value);
		assertEquals(8, value.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, value.get(Calendar.MINUTE));
	}

	@Test
	public void clearingOnALaterLineStartsTheCaretAgainOnTheFirst()
	{
		TextFieldItem field = show(new TextFieldItem("Texto", "uno dos tres cuatro cinco seis siete ocho nueve", 60,
				TextField.ANY, Labels.FIELD_STYLE));
		phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		phone.dispatch(TextFieldItem.clearCommand);
		phone.type("#");
		phone.press(Phone.RIGHT);
		phone.type("#");
		// Both spaces land in the emptied text, so the caret was back at its start.
		assertEquals("  ", field.getText());
	}

	@Test
	public void anEmailSymbolIsCheckedInTheAddressUnderTheCaret()
	{
		TextFieldItem field = show(new TextFieldItem("Correo", "ab;cd@e", 20, TextField.EMAILADDR, Labels.FIELD_STYLE));
		// The caret sits before 'd', in the address after ';', where '#' is allowed before the
		// '@'.
		phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		phone.type("111111"); // '#', allowed before the '@'
		phone.press(Phone.RIGHT);
		assertEquals("ab;c#d@e", field.getText());
	}

	@Test
	public void theT9BoxOpensWithTheFieldsTextOfNow()
	{
		TextFieldItem field = show(new TextFieldItem("Texto", "ab", 20, TextField.ANY, Labels.FIELD_STYLE));
		phone.type("****2");
		phone.await("the T9 box", () -> phone.shown() instanceof TextBox);
		final TextBox box = (TextBox) phone.shown();
		Phone.onEventThread(() -> field.commandAction(Labels.okCommand, box));
		phone.await("the form", () -> phone.shown() == field.getScreen());
		// The second box must open with the field's text of now, including the space # added since
		// the first box.
		phone.type("*#****2");
		phone.await("the T9 box", () -> phone.shown() instanceof TextBox);
		assertEquals("ab ", box.getString());
	}

	@Test
	public void aTextEndingInANewlineWrapsToItsLineAndAnEmptyOne()
	{
		// A trailing newline yields a last, empty line.
		assertArrayEquals(new String[] { "ab", "" }, TextUtils.wrapText("ab\n", Font.getDefaultFont(), 100, 100));
	}

	/** Shows the field alone on a form, focused, and returns it. */
	private static <F extends Item> F show(final F field)
	{
		final ItemForm form = new ItemForm("Campo", Labels.FORM_STYLE);
		form.appendItem(field);
		Phone.onEventThread(() -> Labels.display.setCurrent(form));
		// Waits until the form is current and the field has the focus.
		phone.await("the form", () -> phone.shown() == form && field.focused);
		return field;
	}
}
