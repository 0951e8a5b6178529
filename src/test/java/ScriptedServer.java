import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A server on a free loopback port that answers every request with one reply, encrypted as the
 * location server does, or with no reply at all while the connection stays open.
 */
final class ScriptedServer
{
	private final ServerSocket socket;
	private final String reply;
	/**
	 * Written by the accept thread and read by the test thread in answerLate. Only the latest
	 * unanswered connection is kept; a later request replaces it.
	 */
	volatile Socket waiting;

	/** reply null: accept each request and never answer. */
	ScriptedServer(String reply) throws IOException
	{
		this.reply = reply;
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server off
		// other interfaces.
		socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "ScriptedServer");
		// Daemon, so an accept still blocked after the tests cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	int port()
	{
		return socket.getLocalPort();
	}

	/** The base URL that sends the app's requests here. */
	String baseUrl()
	{
		return "http://127.0.0.1:" + port() + "/faf/location?TO=424&USERID_TYPE=MSISDN&";
	}

	void stop() throws IOException
	{
		socket.close();
	}

	/** Answers the request kept waiting, late, if the app still listens. */
	void answerLate(String xml)
	{
		try
		{
			answer(waiting, xml);
		}
		catch (IOException e)
		{
			// the app closed the connection when it cancelled
		}
	}

	private void serve()
	{
		while (!socket.isClosed())
		{
			// stop() closes the socket, so accept throws; the loop then sees isClosed and ends.
			try
			{
				Socket client = socket.accept();
				readHead(client.getInputStream());
				if (reply == null) waiting = client;
				else answer(client, reply);
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private static void readHead(InputStream in) throws IOException
	{
		int last = 0, c;
		while ((c = in.read()) != -1)
		{
			// The head ends at the first empty line. '\r' is never stored in last, so CRLF and
			// bare LF both count: after "...\r\n", the '\r' is skipped and the next '\n' ends the
			// head.
			if (c == '\n' && last == '\n') return;
			if (c != '\r') last = c;
		}
	}

	private static void answer(Socket client, String xml) throws IOException
	{
		// Hex text is pure ASCII, so the byte count sent as Content-Length equals the character
		// count.
		byte[] body = encrypt(xml).getBytes("US-ASCII");
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(body);
		out.flush();
		// Closing the socket ends the body, as the Connection: close header announces.
		client.close();
	}

	/** A reply body: the text padded with (char)5 to whole blocks, AES/ECB encrypted, in upper-case hex. */
	static String encrypt(String text)
	{
		try
		{
			byte[] key = new byte[16];
			key[0] = (byte) 0xAC;
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			StringBuilder padded = new StringBuilder(text);
			while (padded.length() % 16 != 0) padded.append((char) 5);
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(padded.toString().getBytes("ISO-8859-1"))) hex.append(String.format("%02X", b & 0xFF));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
