import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Encrypts with AES under a fixed 16-byte key, one 16-byte block at a time. Ciphertext is
 * exchanged as uppercase hex, two characters per byte.
 */
public final class CryptoHelper
{
	private AESLightEngine cipher;   
	private byte[] key;
	private int lastByte;

	public CryptoHelper()
	{
		key = new byte[16];
		hexToBytes("REPLACE_WITH_32_HEX_CHAR_AES_KEY".toCharArray(), key);
		cipher = null;
	}
	
	public final String encrypt(String text) throws Exception
	{
		int i = 0;
		int BLOCK_SIZE = 16;
		int add_chars=0;

		cipher = new AESLightEngine();
		cipher.init(true, new KeyParameter(key));
		
		int l_text = text.length();
		// Rounds the length up to a multiple of 16. For example, 20 chars become 32, so 12 padding
		// chars of code 5 are appended.
		int l_new = (l_text%BLOCK_SIZE) == 0? l_text:(l_text + (BLOCK_SIZE- l_text%BLOCK_SIZE));
		
		
		if (l_text < l_new)
		{
			add_chars = l_new - l_text;
			for (int ii=0; ii < add_chars; ii++)
			{
				// Rellenar con \5 CTRL+E
				Character padChar = new Character((char)5);
				text += padChar.toString();
			}
		}
		byte[] bb = new byte[text.length()];
		while (text.length()/BLOCK_SIZE > i)
		{
			char[] chb = new char[BLOCK_SIZE];
			text.getChars( (i* BLOCK_SIZE), ((i+1)* BLOCK_SIZE) , chb,0);
			String item = new String(chb);
			// Each char must encode to one ISO-8859-1 byte, so that a 16-char slice fills exactly
			// one block.
			byte[] rst = item.getBytes("ISO-8859-1");
			cipher.processBlock(rst, 0, bb,  i*BLOCK_SIZE);	
			i++;
		}
		cipher   = null;                                                    
		
		return new String(bytesToHex(bb).toCharArray());
	}
	
	/**
	 * Every 32 hex chars decode to one 16-byte block. For example, 70 chars give 2 blocks (32
	 * bytes) and the 6 extra chars are ignored. The padding chars added by encrypt stay in the
	 * returned bytes.
	 */
	public final DataInputStream decrypt(DataInputStream aStream) throws Exception
	{
		String plainText = "";
		try
		{
			while ((lastByte = aStream.read()) != -1)
			{
				Character b = new Character((char)lastByte);
				plainText = plainText + b.toString();	
			}
		}
		catch(Exception repugna)
		{
			throw repugna;
		}
		byte[] resp = new byte[(plainText.length()/32)*16];
		
		char[] xt_hx = null;
		byte[] no_hex = null;
		
		cipher = new AESLightEngine();
		cipher.init(false, new KeyParameter(key));
		
		int wr=0;
		int stind=0;
		
		// cada bloque cifrado llega como 32 caracteres hexadecimales
		while ( (plainText.length()/32) >   stind  )
		{
			xt_hx = new char[32];
			plainText.getChars( (wr), (wr)+32 , xt_hx,0);
			no_hex = new byte[16];
			hexToBytes(xt_hx, no_hex);
			// The byte offset is half the hex offset, so hex position 32 writes bytes 16 to 31.
			cipher.processBlock(no_hex, 0, resp, (wr/2) );
			wr = wr + 32;
			stind++;
		}

		ByteArrayInputStream inps = new ByteArrayInputStream(resp);
		DataInputStream result = new  DataInputStream (inps);
	
		return  result; 
	}
	
	/**
	 * Takes two chars per byte. A pair that fails to parse is skipped without advancing the output
	 * index, so later bytes shift left.
	 */
	private static void hexToBytes(char[] hex, byte[] bytes)
	{
		int aInt = 0;
		int aByte = 0;
		int iByte = 0;
		String stringByte = "";
		
		for ( aInt = 0 ; aInt < hex.length; aInt += 2)
		{
			try
			{
				stringByte = new Character(hex[aInt]).toString() + new Character(hex[aInt+1]).toString();
				aByte = Integer.parseInt(stringByte, 16);
				bytes[iByte] = (byte) aByte;
				iByte += 1;
			}
			catch(Exception e){ aByte = 0;}
		}
	}
	
	private static String bytesToHex(byte[] bytes)
	{
		byte aByte = 0;
		byte highNyb = 0;
		int aInt = 0;

		String result = "";
		StringBuffer resultBuffer = null;
		String[] hexArray = new String[]{"0", "1", "2", "3", "4", "5",
		   "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

		if (bytes != null && bytes.length > 0)
		{
			resultBuffer = new StringBuffer(bytes.length * 2);
 			for(aInt = 0; aInt < bytes.length; aInt++)
			{
				aByte = bytes[aInt];
				// The shift works on a sign-extended int, so only the final mask yields the high
				// nibble. For 0xA7 the cast gives 0xFA, and masking leaves 0xA.
				highNyb = (byte) ((byte) (aByte & (byte) 0xF0) >>> 4);
				resultBuffer.append(hexArray[highNyb & (byte)0x0F]);
				resultBuffer.append(hexArray[aByte & (byte)0x0F]);
			}
			result = new String(resultBuffer);
			return result;
		}
		return null;
	}
}
