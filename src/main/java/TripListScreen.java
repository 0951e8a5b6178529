import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class TripListScreen extends BaseScreen
{

	private Command locateCommand;
	
	private Commands excursionList;

	private Vector trips = null;
	private boolean hasTrips;
						
	public  TripListScreen (AppNavigator parent,String aTitle,String aSubtitle, String msg)
	{
		super(parent,aTitle, aSubtitle, msg);
		
		locateCommand = new Command("Ver localizaci\u00f3n", Command.SCREEN, 25);

		new ScreenHelper();

		hasTrips = false;
		
		createList();
	}

	private void createList()
	{
		excursionList = null;
		excursionList = new Commands("Ver excursi\u00f3n", List.IMPLICIT, Labels.EXCURSION);
		excursionList.setCommandListener(this);
		excursionList.addCommand(super.backCommand);
		excursionList.addCommand(super.exitCommand);

	}
	
	public final void selectFirst()
	{
		if (this.excursionList != null && this.excursionList.getCurrentIndex() != -1)
			this.excursionList.selectIndex(0);
	}
	
	/**
	 * Until setTrips has supplied data, this asks the controller for it instead of showing the
	 * list.
	 */
	public final void showView()
	{
		if (!hasTrips)
		{
			((MainController)super.navigator).requestExcursion(5, 6);
			return;
		}
		  super.navigator.show(excursionList);
	}
	
	public final Displayable getDisplayable() {
		return excursionList;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		System.out.println("Archivo  commandAction"+c.getLabel());
		
		// The locate command, or any ITEM-type command, opens the currently selected trip.
		if (c == locateCommand || c.getCommandType()==Command.ITEM )
		{
			openTrip();
			return;
		}
		// Clears the loaded trips so the next showView requests them again. The command still
		// falls through to the base handler.
		if (c == super.backCommand )
		{
			hasTrips = false;
			trips = null;
			excursionList.deleteAll();
		}
		
		super.commandAction(c, d);
	}
	
	private void loadTrips()
	{
		 System.out.println(" Excursion loadLocations()");
		this.excursionList.deleteAll();
		for (int i = 0; i < trips.size(); i++)
		{
			TripData tripData = (TripData)trips.elementAt(i);
			// The row label is the first 15 chars of the message, then "...", then the first 16
			// chars of findDate. findDate must therefore be at least 16 chars long.
			this.excursionList.append(tripData.message.substring(0, Math.min(15, tripData.message.length())) +"..." + "\n "+ 
					tripData.findDate.substring(0, 16),
					null,
					Labels.LOCATION );
		}
		updateCommands(trips.size());
	}
	
	/**
	 * Commands are removed and re-added so that locate appears only when there are trips, and exit
	 * and back keep a fixed order after it.
	 */
	private void updateCommands(int count)
	{
		
		excursionList.removeCommand(super.backCommand);
		excursionList.removeCommand(super.exitCommand); 
		excursionList.removeCommand(locateCommand);
		
		if (count > 0)
			excursionList.addCommand(locateCommand);
		
		excursionList.addCommand(super.exitCommand);
		excursionList.addCommand(super.backCommand);
		
	}
	
	public final void setTrips(Vector v)
	{
		hasTrips = true;
		trips = v;
		loadTrips();
	}
	
	private void openTrip() {
		MapPoint stop = new MapPoint();
		// The list index is used directly on trips. loadTrips appends rows in vector order to keep
		// the two aligned.
		TripData td = (TripData)trips.elementAt((this.excursionList).getSelectedIndex());
		LocatorAttribute la = new LocatorAttribute();
		stop.literal = td.message;
		((MainController)navigator).showLocation(stop,la,td,false);
	}

}
