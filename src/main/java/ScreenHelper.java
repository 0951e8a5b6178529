/**
 * Text helpers for the screens: dates, phone numbers, server text and precision.
 */
public class ScreenHelper
{
	private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

	public ScreenHelper()
	{
	}

	/**
	 * Turns the Date.toString() layout "EEE MMM dd HH:mm:ss zzz yyyy" into "dd/MM/yyyy HH:mm".
	 * Example: "Tue Mar 05 14:07:00 GMT 2013" gives "05/03/2013 14:07". Any other text is
	 * returned unchanged, so a second call does nothing.
	 */
	public static String formatDate(String date)
	{
		if (date == null)
			return "";
		String[] f = new String[6];
		int n = 0;
		int start = 0;
		int len = date.length();
		while (start < len)
		{
			int end = date.indexOf(' ', start);
			if (end < 0)
				end = len;
			// Runs of spaces give no empty fields, so "Mar  5" splits like "Mar 5" and the day is
			// padded to "05".
			if (end > start)
			{
				// A seventh word means another layout, and the text is returned as it is.
				if (n == 6)
					return date;
				f[n++] = date.substring(start, end);
			}
			start = end + 1;
		}
		if (n != 6)
			return date;
		// Only a three-letter name at an index divisible by 3 is a month: "Mar" is at 6, giving 6
		// / 3 + 1 = 3, while a match across two names, such as "anF" at 1, is rejected.
		int month = f[1].length()==3? MONTHS.indexOf(f[1]): -1;
		String time = f[3];
		// Only hh and mm are checked, because the seconds are dropped.
		if (month < 0 || month % 3 != 0 || f[2].length() > 2 || !isDigits(f[2])
				|| f[5].length() != 4 || !isDigits(f[5]) || time.length() != 8
				|| time.charAt(2) != ':' || !isDigits(time.substring(0, 2)) || !isDigits(time.substring(3, 5)))
			return date;
		month = month / 3 + 1;
		return (f[2].length()==1? "0": "") + f[2] + "/" + (month < 10? "0": "") + month + "/" + f[5]
				+ " " + time.substring(0, 5);
	}

	/**
	 * Keeps the digits of a phone number and drops a leading 34 / 0034 (+34) from a number longer
	 * than 9 digits. Example: "+34 600 000 000" gives "600000000". null gives "".
	 */
	public static String formatNumber(String number)
	{
		if (number == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < number.length(); i++)
		{
			char c = number.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
		}
		String digits = sb.toString();
		// Repeated, so the result is already final and a second call changes nothing.
		while (digits.length() > 9)
		{
			// Stripping happens only while over 9 digits, so a 9-digit number starting with 34 is
			// kept.
			if (digits.startsWith("0034"))
				digits = digits.substring(4);
			else if (digits.startsWith("34"))
				digits = digits.substring(2);
			else
				break;
		}
		return digits;
	}

	/**
	 * Server text for display and storage: control characters dropped and the parser's "%26"
	 * turned back into '&'. No other %xx is decoded, so the %2034 map marker survives.
	 * null gives "".
	 */
	public static String cleanText(String text)
	{
		if (text == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Drops characters below space, DEL and 0x80 to 0x9F, and keeps Latin-1 letters above
			// those.
			if (c >= ' ' && (c < 0x7F || c > 0x9F))
				sb.append(c);
		}
		String s = sb.toString();
		int i = s.indexOf("%26");
		if (i < 0)
			return s;
		sb = new StringBuffer();
		int start = 0;
		while (i >= 0)
		{
			sb.append(s.substring(start, i)).append('&');
			// The scan resumes after the replaced marker, so "%2626" gives "&26", not "&&".
			start = i + 3;
			i = s.indexOf("%26", start);
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	/**
	 * A precision in metres as the service words it: "250" gives "+/- 250 mts", "2600" gives
	 * "+/- 2.6 Kms". Text that is not a number of metres (also "") is returned unchanged.
	 */
	public static String formatPrecision(String metres)
	{
		if (metres == null)
			return "";
		String s = metres.trim();
		int dot = s.indexOf('.');
		String whole = dot < 0? s: s.substring(0, dot);
		// At most 9 digits keeps parseInt within int range. A fraction must be digits, but it is
		// then dropped: "250.7" gives "+/- 250 mts".
		if (whole.length() == 0 || whole.length() > 9 || !isDigits(whole)
				|| (dot >= 0 && !isDigits(s.substring(dot + 1))))
			return metres;
		int m = Integer.parseInt(whole);
		if (m < 1000)
			return "+/- " + m + " mts";
		// Rounds to the nearest 100 m: 2600 gives 26 tenths, "2.6", and 2650 gives 27, "2.7".
		int tenths = (m + 50) / 100;
		return "+/- " + (tenths / 10) + "." + (tenths % 10) + " Kms";
	}

	/**
	 * The location text to display; the same as cleanText.
	 */
	public static String formatText(String text)
	{
		return cleanText(text);
	}

	/**
	 * True for exactly 9 digits.
	 */
	public static boolean isValidPhone(String phone)
	{
		return phone != null && phone.length() == 9 && isDigits(phone);
	}

	private static boolean isDigits(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}
}
