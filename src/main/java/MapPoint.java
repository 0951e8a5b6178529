/**
 * A located position from the BUSCAR reply or from the archive.
 */
public class MapPoint
{
	/**
	 * Every field is the reply's text as given, "" until set.
	 */
	public String x = "";
	public String y = "";
	/** The location text shown to the user */
	public String literal = "";
	/** The MAPA URL, ending in the %2034 marker */
	public String mapUrl = "";
	/** The CALLES text; non-empty means the closest map zoom */
	public String streets = "";
	/** The precision in metres; the reply has no element for it */
	public String precision = "";
}
