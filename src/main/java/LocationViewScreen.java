import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * LocationViewScreen specializes BaseScreen as the one displaying a found
 * location.
 */
public final class LocationViewScreen extends BaseScreen {
  /**
   * The command used to request the map.
   */
  private Command showMapCommand = new Command("Ver mapa", Command.SCREEN, 22);

  /**
   * The command used to save the location.
   */
  private Command saveCommand = new Command("Guardar", Command.SCREEN, 23);

  /**
   * The dialog asking to overwrite the oldest location when the store is full.
   */
  private TextScreen fullDialog = null;

  /**
   * The alert shown when a location has been found.
   */
  private TextScreen locationAlert = null;

  /**
   * The command confirming the overwrite on the full store dialog.
   */
  private Command overwriteCommand = null;

  /**
   * The command cancelling the full store dialog.
   */
  private Command cancelCommand = null;

  /**
   * The location being shown.
   */
  private MapPoint location;

  /**
   * The locator attributes.
   */
  private LocatorAttribute contact;

  /**
   * The attributes being received.
   */
  private TripData mapParams;

  /**
   * True once the the location has been retrieved.
   */
  public boolean hasLocation = false;

  /**
   * True once the location has been saved.
   */
  public boolean saved = false;

  /**
   * The helper to format text and numbers for display.
   */
  private ScreenHelper helper = new ScreenHelper();


  /**
   * Constructor for LocationViewScreen.
   */
  public LocationViewScreen(AppNavigator navigator, String title, String prompt,
                            String content) {
    super(navigator, title, prompt, content);
  }

  /**
   * Internal method to create the alert.
   */
  private void createAlert() {
    locationAlert = null;
    // A new alert replaces any earlier one, dropping its commands and listener.
    locationAlert = new TextScreen(title, "", null, Labels.MENU);
    locationAlert.setCommandListener(this);
    locationAlert.addCommand(helpCommand);
    locationAlert.addCommand(exitCommand);
  }

  /**
   * Makes the first element on the alert's text area active.
   */
  public void selectFirst() {
    if (locationAlert != null) {
      if (locationAlert.getCurrentIndex() != -1) {
        locationAlert.selectIndex(0);
      }
    }
  }

/**
   * Redraws the view from scratch. If the location has been fetched, then it
   * will be shown right away. Otherwise, a request for it will be sent to
   * the main controller.
   */
  public void showView() {
    System.out.println("Localizacion List showView");
    if (hasLocation) {
      System.out.println("Display localizacion");
      ((MainController) navigator).show(locationAlert);
    } else {
      System.out.println("request localizacion");
      ((MainController) navigator).requestLocalization(2, 8, contact.number);
    }
  }
  
  
  public Displayable getDisplayable () {
	  System.out.println("Buscar getDisplayable");
	  return locationAlert;
  }

  /**
   * Handles the save, full store dialog and map commands, all others are
   * treated as the standard version in its superclass.
   */
  public void commandAction(Command cmd, Displayable d) {
    if (cmd == saveCommand) {
      onSaveClicked();
    } else if (d == fullDialog) {
      if (cmd == cancelCommand) {
        ((MainController) navigator).show(locationAlert);
      } else {
        doSave();
      }
    } else if (cmd == showMapCommand) {
      System.out.println("Solicitar Mapa : "+ location.mapUrl);
      // Mode 0 is used when the location has a non-empty id, mode 2 otherwise.
      int mapMode = location.streets.length() > 0 ? 0 : 2;
      requestMap(mapMode, mapParams.mapUrl);
    } else {
      // Leaving by a back command resets the state so the next showView requests a fresh location.
      if (cmd.getCommandType() == Command.BACK) {
        hasLocation = false;
        saved = false;
        locationAlert.removeCommand(saveCommand);
        locationAlert.addCommand(saveCommand);
      }
      super.commandAction(cmd, d);
    }
  }

  /**
   * Sets the location information as text on the text area, adding a
   * command for saving this location on the internal phone store.
   */
  public void setLocalization(MapPoint location,
                              LocatorAttribute contact,
                              TripData mapParams,
                              boolean shouldSave) {
    System.out.println("setlocalization1 ini ");
    // The incoming flag is inverted, so passing true leaves the save command offered.
    this.saved = !shouldSave;
    this.hasLocation = true;
    this.location = location;
    this.contact = contact;
    this.mapParams = mapParams;
    refreshView();
  }


  /**
   * This sets a location selected from a previous record.
   */
  public void setLocalizationFromRecord(MapPoint location, boolean shouldSave) {
    this.saved = !shouldSave;
    this.hasLocation = true;
    this.location = location;
    // A record-based location may arrive before any request, so the trip data is created on demand
    // to hold the map URL.
    if (mapParams == null) {
      mapParams = new TripData();
    }
    this.mapParams.mapUrl = location.mapUrl;
    refreshView();
  }

  /**
   * Refresh the alert with updated view and command contents.
   */
  private void refreshView() {
    createAlert();
    locationAlert.setText(ScreenHelper.formatText(location.literal), Labels.DIALOG_LABEL);
    // All commands are removed and re-added to fix their order; map appears only when there is
    // a map URL.
    locationAlert.removeCommand(helpCommand);
    locationAlert.removeCommand(saveCommand);
    locationAlert.removeCommand(showMapCommand);
    locationAlert.removeCommand(exitCommand);
    if (!saved) {
      locationAlert.addCommand(saveCommand);
    }
    	locationAlert.addCommand(exitCommand);
    if (!location.mapUrl.equals("")) {
      locationAlert.addCommand(showMapCommand);
    }
    locationAlert.addCommand(helpCommand);
  }

  /**
   * Sends a request to retrieve a map with the given detail.
   */
  private void requestMap(int detail, String mapUrl) {
	String bMapUrl = stripMapSuffix(mapUrl);
    // Example: a base "abc" with detail 2 gives "abc%2034%202%20340%20340".
    String request = bMapUrl + "%2034%20" + detail +
                     "%20" + "340%20340";
    ((MainController) navigator).setMapMode(detail);
    ((MainController) navigator).requestMap(8, 21, request, detail);
  }

  /**
   * Cuts the map URL at the first "%2034" marker, if any.
   */
  private static String stripMapSuffix(String mapUrl) {
	  System.out.println("URL MAPA "+ mapUrl);
	  String toFind = "%2034";
	  String result = null;
	  // Example: "x%2034%200" becomes "x"; a URL without the marker is returned unchanged.
	  int index = mapUrl.indexOf(toFind);
	  if (index >= 0) {
	     result = mapUrl.substring(0, index);
	  } else {
	     result = mapUrl;
	  }
	  return result;
	  
   }

  /**
   * Saves the current location on the record store, asking first
   * whether to overwrite the oldest one when the store is full.
   */
  private void onSaveClicked() {
    int locationCount = ((MainController) navigator).countLocations();
    // Ten stored locations is treated as full; the overwrite question is asked only at exactly
    // that count.
    if (locationCount == 10) {
      // The dialog and its commands are rebuilt on every press, so the identity checks in
      // commandAction match the latest ones.
      overwriteCommand = new Command("Aceptar", Command.OK, 21);
      cancelCommand = new Command("Cancelar", Command.CANCEL, 22);
      fullDialog = new TextScreen("Archivo", " Archivo lleno.\n ¿Desea sobreescribir la localización más antigua?", null, Labels.DIALOG_STYLE);
      fullDialog.addCommand(overwriteCommand);
      fullDialog.addCommand(cancelCommand);
      fullDialog.setText(" Archivo lleno.\n ¿Desea sobreescribir la localización más antigua?", Labels.DIALOG_LABEL);
      fullDialog.setCommandListener(this);
      ((MainController) navigator).show(fullDialog);
    } else {
      doSave();
    }
  }

  /**
   * Save the location to permanent storage.
   */
  private void doSave() {
    System.out.println("Save Location ");
    ((MainController) navigator).saveLocation(mapParams.name, mapParams.findDate,
                                              mapParams.message,
                                              mapParams.x,
                                              mapParams.uncertainty,
                                              mapParams.mapUrl,
                                              location.streets,
                                              getDisplayable());
    // The save command is removed right after the request so the same location is not saved twice
    // from this view.
    saved = true;
    locationAlert.removeCommand(saveCommand);
  }
}
