/**
 * A service record of a type 3 reply.
 */
public class ServiceInfo
{
	public String service = "";
	public String name = "";
	public String tel = "";
	public String address = "";
	public String provinceCode = "";
	public String link = "";

	/**
	 * 0 until all six fields are set, then 6.
	 */
	public int fieldCount()
	{
		// A record with any empty field gives 0, so the result is only 0 or 6.
		if (service.length()==0 || name.length()==0 || tel.length()==0 || address.length()==0
				|| provinceCode.length()==0 || link.length()==0)
			return 0;
		return 6;
	}
}
