/**
 * One window of a locator's timetable: days dayStart to dayEnd, from timeStart to timeEnd.
 */
public class LocationEntry
{
	public String dayStart = "";
	public String dayEnd = "";
	public String timeStart = "";
	public String timeEnd = "";

	/**
	 * 0 until all four fields are set, then 4.
	 */
	public int fieldCount()
	{
		// A partly filled window gives 0, never a partial count.
		if (dayStart.length()==0 || dayEnd.length()==0 || timeStart.length()==0 || timeEnd.length()==0)
			return 0;
		return 4;
	}
}
