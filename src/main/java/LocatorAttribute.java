/**
 * A contact from the LISTA reply: someone this user may locate or someone who may locate
 * this user.
 */
public class LocatorAttribute
{
	/** "LOCATABLE" or "LOCATOR" (the interned literal, compared with ==) */
	public String kind = "";
	/** The phone number */
	public String number = "";
	/** The name this user gives to a locatable contact */
	public String alias = "";
}
