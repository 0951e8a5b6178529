import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The cipher against known-answer vectors of the protocol. */
public class CryptoHelperTest
{
	/**
	 * The reply as the server sends it: 64 hex digits for 32 bytes.
	 */
	private static final String OK_REPLY = "022D6E451F853DEBAB074CF97E077C1FE2D7D3156FC296059BA8C8EF0753316B";

	@Test
	public void idsEncryptToTheKnownAnswers() throws Exception
	{
		// Each pair is a plain id and the hex the server expects. The 16-digit id checks input
		// longer than a phone number.
		String[][] vectors = {
			{ "600000000", "4C4EDD14AD3D1D8017E449F983B23395" },
			{ "600000001", "8AF3ACEB6D9712CC8D47120FD07E6CA3" },
			{ "600000002", "01D061818C13F2CFAABD3110DEB9F1FF" },
			{ "600000004", "C5E13FA79A99CB6F5B3FA381AB028B12" },
			{ "600000005", "A291FFC67CC8C9DA1158761EB407CF1A" },
			{ "600000006", "542D806499BEF756BBA10970E0728BAC" },
			{ "600000009", "A5B6E8373ED7B8FB1205E5B6C42AD99F" },
			{ "1234567890123456", "4F2A4159ED7CAA9C9B2A5BEF9166C1FA" },
		};
		CryptoHelper cipher = new CryptoHelper();
		// vector[0] is the message, so a failure names the id.
		for (String[] vector : vectors) assertEquals(vector[0], vector[1], cipher.encrypt(vector[0]));
		// Non-ASCII text is checked against the scripted server's cipher, not against a fixed
		// answer.
		assertEquals("one Latin-1 byte a char, as the server reads it", ScriptedServer.encrypt("Mar\u00eda L\u00f3pez 6000"),
				cipher.encrypt("Mar\u00eda L\u00f3pez 6000"));
	}

	@Test
	public void aReplyDecryptsToItsTextAndPadding() throws Exception
	{
		// decrypt leaves the padding in: 20 text bytes and 12 bytes of value 5 make the 32 bytes.
		String expected = "<FAF><OK></OK></FAF>" + repeat('\5', 12);
		assertEquals(expected, decrypt(OK_REPLY));
		// Lower-case hex and a trailing line break must decrypt alike.
		assertEquals(expected, decrypt(OK_REPLY.toLowerCase()));
		assertEquals(expected, decrypt(OK_REPLY + "\r\n"));
	}

	private static String decrypt(String body) throws Exception
	{
		DataInputStream in = new CryptoHelper().decrypt(new DataInputStream(new ByteArrayInputStream(body.getBytes("US-ASCII"))));
		return new String(readAll(in), "ISO-8859-1");
	}

	private static byte[] readAll(DataInputStream in) throws IOException
	{
		// This relies on available() giving the whole decrypted length.
		byte[] bytes = new byte[in.available()];
		in.readFully(bytes);
		return bytes;
	}

	private static String repeat(char c, int times)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < times; i++) text.append(c);
		return text.toString();
	}
}
