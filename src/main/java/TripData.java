/**
 * A location as shown and archived: a search result or a point of the last excursion.
 */
public class TripData
{
	/** Who was located (the excursion monitor for trip points) */
	public String name = "";
	public String findDate = "";
	/** The location text */
	public String message = "";
	public String x = "";
	public String y = "";
	public String uncertainty = "";
	public String mapUrl = "";

	/**
	 * 0 until name, message, x, y, uncertainty and findDate are all set, then 6.
	 */
	public int fieldCount()
	{
		// mapUrl is not required, so a location without a map still counts as complete.
		if (name.length()==0 || message.length()==0 || x.length()==0 || y.length()==0
				|| uncertainty.length()==0 || findDate.length()==0)
			return 0;
		return 6;
	}
}
