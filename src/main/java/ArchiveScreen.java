/*
 * Presents the stored location rows as an implicit list in reverse row order and lets the user
 * open one, request its map or delete it after confirming. showView rebuilds the list through
 * loadList, which refreshes the title and commands and caches the rows in locations. showLocation,
 * showMap and the delete path all read that cache through the same mapping from list position back
 * to row index. They therefore depend on loadList having run since the last change. Deletion goes
 * through one shared confirmation screen whose commands also arrive in commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Archive Screen.
 * Lists the stored locations and allows showing or deleting them.
 *
 */
public final class ArchiveScreen extends BaseScreen {

    /**
     * The list of stored locations
     */
    private Commands list;
    
    /**
     * Priorities 25 to 27 order the three location commands among the screen's commands;
     * updateCommands attaches them only while at least one location exists.
     */
    private Command mapCommand = new Command("Ver mapa", Command.SCREEN, 26);
    
    private Command locateCommand = new Command("Ver localizaci\u00f3n", Command.SCREEN, 25);
    
    private Command deleteCommand = new Command("Borrar", Command.SCREEN, 27);
    /**
     * Row cache filled by loadList and read by showLocation and showMap. Column 0 is the list
     * label and column 1 the date, and columns 2 to 6 feed the MapPoint or the map URL. It stays
     * null until showView first runs.
     */
    private String [][] locations=null;
    private ScreenHelper helper = new ScreenHelper();
    /**
     *  Confirm alert to delete a location.
     */
    private TextScreen confirmAlert;
    
    
    
    /**
     * Creates a new instance of the ArchiveScreen.
     * Initialises the list of locations and commands.
     * @param navigator Delegate used to set/get status
     */
    public ArchiveScreen(AppNavigator navigator,
                                 String menuTitle,
                                 String helpTitle,
                                 String helpText) 
    {
        super(navigator,menuTitle,helpTitle,helpText);        
        // The list is built here, so getDisplayable and selectFirst can see it before showView has
        // ever loaded any rows.
        initList();
    }

    /** Initialises the list of locations. */
    private void initList() 
    {
        
        // The list is implicit, and commandAction sends any ITEM-type command to showLocation.
        list = new Commands("Archivo",List.IMPLICIT,Labels.LIST_STYLE);
        list.setCommandListener(this);
        list.addCommand(Commands.defaultSelect);
        list.addCommand(super.exitCommand);
        
    }

    /**
     * Moves the selection to the top entry only when the list reports a current index, so a list
     * with no current index is left alone.
     */
    public final void selectFirst()
    {
        if (list == null)
        {
            return;
        }
        if (list.getCurrentIndex()!=-1)
        {
            list.selectIndex(0);
            
        }
    }
    
    /**
     * Shows the list of locations.
     */
    public final void showView()
    {
        loadList();
        super.navigator.show(list);
    }

    public final Displayable getDisplayable(){return list;}

    public final void commandAction(Command c, Displayable s) 
    {
        System.out.println("Archivo  commandAction"+c.getLabel());
        
        // ITEM-type commands and the locate command both lead to showLocation on the current
        // selection.
        if (c.getCommandType() == Command.ITEM)
        {
            showLocation();
        }
        else if (c == locateCommand)
        {
            showLocation();
        }
        else if (c == mapCommand)
        {
            showMap();
        }
        else if (c == deleteCommand)
        {
            confirmDelete();
        }
        else if (s == confirmAlert)
        {
            if (c == super.cancelCommand)
            {   
                super.navigator.show(list);
            }
            else
            {
                if (list.size()>0){
                    // The list shows rows in reverse, so list position p maps back to row
                    // (size-1)-p. With 4 entries, position 0 passes 3. The size check skips the
                    // delete on an empty list.
                    deleteAt((list.size()-1)-list.getSelectedIndex());
                }
                // The list is reloaded after the delete so the count, title, commands and cached
                // rows match the store.
                loadList();
                super.navigator.show(list);
            }
        }
        else
        {
            super.commandAction(c, s);
        }
    }

    /**
     * Loads the stored locations into the list, newest first.
     *
     */
    private void loadList()
    {
        // The count sets the title, the available commands and how many cached rows are shown.
        // Rows past it are ignored.
        int len=((MainController)super.navigator).countLocations();
        updateCommands(len);
        list.deleteAll();
        list.setTitle("Archivo ("+len+")");
        System.out.println("loadLocations 2 "+len);
        locations=((MainController)super.navigator).getLocations();
        // Appending from row len-1 down to 0 puts the last row at position 0. This is the reverse
        // mapping that the action methods undo.
        for(int k=len-1;k>=0;k--)
        {   
            System.out.println("Location i :"+k);
            System.out.println("  description "+locations[k][0]);
            System.out.println("  Fecha "+locations[k][1]);
            System.out.println("  message "+locations[k][2]);
            System.out.println("  x "+locations[k][3]);
            System.out.println("  y "+locations[k][4]);
            System.out.println("  url "+locations[k][5]);
            list.append(""+locations[k][0]+"\n "+ScreenHelper.formatDate(locations[k][1]),null,Labels.LIST_ELEMENT);
        }
        System.out.println("loadLocations fin");
    }
    
    /**
     * Updates the command list.
     * @param count the number of locations in the database.
     */
    private void updateCommands(int count)
    {
    	// All commands are removed and exit is re-added last, which keeps exit after the location
    	// commands. With a count of 0 only exit remains, so map, locate and delete can't be chosen
    	// on an empty list.
    	list.removeCommand(super.exitCommand);
    	list.removeCommand(mapCommand);
        list.removeCommand(locateCommand);
    	list.removeCommand(deleteCommand);
    	if (count > 0)
    	{
            list.addCommand(mapCommand);
            list.addCommand(locateCommand);
            list.addCommand(deleteCommand);
    	}
        list.addCommand(super.exitCommand);
    	
    }
    /**
     * Deletes the Location at the given index.
     * @param index of the record in the database.
     */
    private void deleteAt(int index)
    {
        System.out.println(" Archivo deleteLocation(index) : "+index);
    	((MainController)super.navigator).deleteLocation(index);
    }

    /**
     * Asks for confirmation before deleting a location.
     */
    private void confirmDelete()
    {
        // The screen is built once and reused. This screen is its listener, so its OK and cancel
        // come back through the s == confirmAlert branch of commandAction.
        if (confirmAlert == null)
        {
            System.out.println("confirmDelete==null");
            confirmAlert = new TextScreen("Archivo", "\u00bfDesea borrar esta localizaci\u00f3n?", null, Labels.CONFIRM_DELETE);
            confirmAlert.addCommand(super.okCommand);
            confirmAlert.addCommand(super.cancelCommand);
            confirmAlert.setCommandListener(this);
            confirmAlert.setText("\u00bfDesea borrar esta localizaci\u00f3n?", Labels.CONFIRM_DELETE_TEXT);
        }
        super.navigator.show(confirmAlert);
    }
    
    /**
     * Shows the selected localization.
     */
    private void showLocation()
    {
        System.out.println(" Archivo showLocalization - 1");
        // Uses the same reverse mapping as the delete path, reading the row cached by the last
        // loadList.
        int index=(list.size()-1)-list.getSelectedIndex();
        MapPoint map=new MapPoint();
        System.out.println(" Archivo showLocalization - 2");
        map.literal = locations[index][2];
        map.x=locations[index][3];
        map.y=locations[index][4];
        map.mapUrl=locations[index][5];
        map.streets=locations[index][6]; 
        System.out.println(" Archivo showLocalization - 3");
        ((MainController)super.navigator).showLocalization(map,false);
    }
    
    /**
     * Requests the map of the selected location.
     */
    private void showMap()
    {
        // Maps the list selection back to a cached row, as in showLocation.
        int index=(list.size()-1)-list.getSelectedIndex();
        System.out.println("Show Map: CALLES"+locations[index][6]);
        int zoom=0;
        // areamap 170 is doubled to 340 for both map dimensions. A row with empty street text gets
        // zoom 2 and a URL of column 5 followed by %202%20340%20340, where each %20 encodes a
        // space.
        int areamap=170;
        // Zoom is 0 when column 6 holds any street text and 2 when it is empty. The same zoom is
        // passed to setMapMode and requestMap.
        if (locations[index][6].length()>0) zoom=0; else zoom=2;
        System.out.println("Zoom"+locations[index][6]);
        // build the map URL with the zoom level and the map area size
        String url = locations[index][5]+"%20"+zoom+"%20"+(areamap*2)+"%20"+(areamap*2);
        ((MainController)super.navigator).setMapMode(zoom);
        ((MainController)super.navigator).requestMap(7,7,url,zoom);
    }
}
