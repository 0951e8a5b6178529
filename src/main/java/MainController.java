/*
 * Controls the application: builds its screens in the constructor, maps numeric event ids to them,
 * and routes server requests and replies. Each request method remembers the screen to return to,
 * shows a shared wait canvas, starts the request through the request manager and stores the view
 * ids to use on success and on error. Replies arrive in onServerResult, onBinaryResult,
 * onGeneralError or onRequestCancelled. These either show an error dialog over the remembered
 * screen, or hand the data to the view that owns it and move on. Archived locations are read,
 * counted, saved and deleted by passing the calls to the location store.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MainController extends AppNavigator implements CommandListener {

    /**
     * Each screen is built once in the constructor and reused on every visit; contractView and
     * splashView are set to null by event 1 to free memory.
     */
    private ContractScreen contractView = null;
    private SplashView splashView = null;
    private MainView mainView = null;
    private SearchView searchView = null;
    private LocatorContactsScreen locatorsView = null;
    private LocationSettingsScreen settingsView = null;
    private ArchiveScreen archiveView = null;
    private ExcursionView excursionsView = null;
    private TripListScreen excursionDetailView = null;
    private MapView mapView = null;
    private LocationViewScreen localizationView = null;
    /**
     * Event id that some reply handlers show after a success; each request method except
     * requestInfo sets it, and the constructor starts it at 1.
     */
    private int nextView;
    /**
     * Event id shown by onRequestCancelled when no screen was captured before the request.
     */
    private int returnView;
    /**
     * Created on demand by getWaitCanvas and set to null by onServerResult and onRequestCancelled,
     * so the next request after those gets a new canvas.
     */
    public WaitCanvas waitCanvas = null;
    public RequestManager requestSender = null;
    public LocationStore locationStore;
    /**
     * The two commands of the exit confirmation dialog; commandAction tells them apart by
     * identity.
     */
    private Command acceptCommand = new Command("Aceptar", Command.OK, 21);
    private Command cancelCommand = new Command("Cancelar", Command.CANCEL, 22);
    /**
     * A reply whose first element equals this text is treated as a server error, and its message
     * is read from element 2.
     */
    public String errorPrefix = "ERROR";
    private ScreenHelper textUtil = new ScreenHelper();
    /**
     * Screen that error dialogs are shown over, that a cancellation returns to and that resume
     * restores; each request method captures it before showing the wait canvas.
     */
    private Displayable lastDisplayable;
    /**
     * Zoom option stored by requestMap and handed to the map view together with the bytes when the
     * binary reply arrives.
     */
    private int mapOption = 0;

    /**
     * Reuses the existing canvas while the field is set, so requests made before a reply clears it
     * share one instance.
     */
    private WaitCanvas getWaitCanvas() {
        System.out.println("get_waitCanvas");
        if (this.waitCanvas == null) {
            this.waitCanvas = new WaitCanvas(this, this, "", true);
        }

        return this.waitCanvas;
    }

    /**
     * Builds the store and the screens, chooses the splash's follow-up view from the stored
     * contract state, then shows the splash.
     */
    public MainController(MIDlet mainMidlet) {
        super(mainMidlet);
        this.locationStore = new LocationStore();
        
        this.contractView = new ContractScreen(this, "Localízame");
        this.mainView = new MainView(this, "Localízame");
        
       
        // Handed to the splash: 0, which onEvent maps to the contract screen, while the contract
        // is pending; 1, the main view, once it has been accepted.
        int startView = 0;
       
        
        if (!this.locationStore.isContractPending()) {
     
        	 startView = 1;
        }

        this.splashView = new SplashView(this, startView);
        this.searchView = new SearchView(this, "Buscar", "Buscar personas", 
        "Seleccione el número de la lista que desee localizar o modificar el alias por el que identificar el número de teléfono.\nSi se realiza una localización, recibirá en texto el resultado y la opción para visualizarlo en un mapa.");
        this.locatorsView = new LocatorContactsScreen(this, "Quién me localiza", "Quién me localiza",
        	"Conozca la lista de los números de teléfono a los que usted ha dado permiso para que le puedan localizar.\nPodrá añadir nuevos teléfonos si lo desea.");
        this.settingsView = new LocationSettingsScreen(this, "Ajustes", "", "");
        this.excursionsView = new ExcursionView(this, "Excursión", "", "");
        this.excursionDetailView = new TripListScreen(this, "Ver excursión", "Ver excursión", "Visualice la información de cada posición.");
        this.localizationView = new LocationViewScreen(this, "Localización", "Localización", "Visualice un mapa de la zona en la que se encuentra el teléfono localizado, o archive el resultado en la carpeta \"Archivo\" para poder visualizar de nuevo el resultado en otro momento.");
        this.mapView = new MapView(this, "Mapa", "Mapa", "Utilice las opciones \"Acercar\", \"Alejar\" y  \"Vista inicial\"  para hacer diferentes movimientos sobre el mapa.");
        this.archiveView = new ArchiveScreen(this, "Archivo", "Archivo", "Puede volver a visualizar una localización archivada seleccionándola. Recuerde que el archivo almacena un máximo de 10 localizaciones y que una vez alcanzado el máximo las localizaciones archivadas sobrescribirán a las localizaciones más antiguas.");
        this.requestSender = new RequestManager(this);
        this.showSplash();
        // Set after showSplash, so until a request method changes it, any handler that shows
        // nextView goes to the main view.
        this.nextView = 1;
    }

    /**
     * Cancels the request manager's current request and puts back the screen captured when the
     * last request started; nothing is shown if no request was ever made.
     */
    public final void resume() {
        this.requestSender.cancel();
        if (lastDisplayable != null) {
            super.display.setCurrent(this.lastDisplayable);
        }
    }

    private void showSplash() {
        this.onEvent(20, false);
    }

    /**
     * Maps an event id to a screen and passes it with pushHistory to showView; ids with no case
     * return without showing anything. Example: onEvent(2, true) shows searchView, while
     * onEvent(9, true) does nothing.
     */
    public final void onEvent(int eventType, boolean pushHistory) {
        System.gc();

        View view;
        switch(eventType) {
        case 0:
            System.out.println("ContratoView");
            view = this.contractView;
            break;
        case 1:
            System.out.println("PrincipalView");

            //Limpiamos para liberar memoria
            this.contractView = null;
            this.splashView = null;

            view = this.mainView;
            break;
        case 2:
            System.out.println("BuscarView");
            view = this.searchView;
            break;
        case 3:
            System.out.println("LocalizadoresView");
            view = this.locatorsView;
            break;
        case 4:
            System.out.println("AjustesView");
            view = this.settingsView;
            break;
        case 5:
            System.out.println("ExcursionesView");
            view = this.excursionsView;
            break;
        case 6:
            System.out.println("ExcursionVerView");
            view = this.excursionDetailView;
            break;
        case 7:
            System.out.println("ArchivoView");
            view = this.archiveView;
            break;
        case 8:
            System.out.println("LocalizacionView");
            view = this.localizationView;
            break;
        case 20:
            System.out.println("SplashView");
            view = this.splashView;
            break;
        case 21:
            System.out.println("MapaView");
            view = this.mapView;
            break;
        default:
            return;
        }

        super.showView(view, pushHistory);
    }

    /**
     * Handles only the dialog built by exit(true): accept ends the MIDlet through exit(false),
     * cancel shows the main view, and any other command is ignored.
     */
    public final void commandAction(Command command, Displayable disp) {
        if (command == this.acceptCommand) {
            this.exit(false);
        } else if (command == this.cancelCommand) {
            this.mainView.showView();
        }

    }

    public final void exit(boolean confirm) {
        if (confirm) {
            TextScreen wrn = new TextScreen("Localízame", "¿Desea abandonar la aplicación?", null, Labels.DIALOG_STYLE);
            wrn.addCommand(this.acceptCommand);
            wrn.addCommand(this.cancelCommand);
            wrn.setText("¿Desea abandonar la aplicación?", Labels.DIALOG_TEXT_STYLE);
            wrn.setCommandListener(this);
            super.show(wrn);
        } else {
            // With confirm false the MIDlet is ended at once, with no dialog.
            super.midlet.notifyDestroyed();
        }

    }

    public final void acceptContract() {
        this.locationStore.acceptContract();
    }

    public final boolean locatorsLoaded() {
        return this.locatorsView.contactsLoaded;
    }

    /**
     * Returns 0 while the locators screen is missing or has not loaded its contacts, so callers
     * get a count only for a loaded list.
     */
    public final int getLocatorCount() {
        return this.locatorsView != null && this.locatorsView.contactsLoaded ? this.locatorsView.contactCount() : 0;
    }

    /**
     * Every request method follows this pattern: capture the screen to return to, show the wait
     * canvas, start the request and store the view ids. This one sets no nextView, so a handler
     * that then reads nextView gets the id left by the previous request, or 1 from the
     * constructor.
     */
    public final void requestInfo(int errorView) {
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.returnView = errorView;
        this.requestSender.requestInfo();
    }

    public final void requestLocatorList(int errorView, int nextview) {
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestList();
        this.nextView = nextview;
        this.returnView = errorView;
    }

    /**
     * The number is trimmed before it is sent.
     */
    public final void requestLocalization(int errorView, int nextview, String num) {
        this.lastDisplayable = super.display.getCurrent();
        System.out.println("requestGetLocalization :" + num);
        super.show(this.getWaitCanvas());
        this.requestSender.requestPersona(num.trim());
        this.nextView = nextview;
        this.returnView = errorView;
    }

    /**
     * The map view receives the URL before the request starts, and mapOption is kept so
     * onBinaryResult can pass it along with the returned bytes.
     */
    public final void requestMap(int errorView, int nextview, String url, int mapOption) {
        this.lastDisplayable = super.display.getCurrent();
        this.mapOption = mapOption;
        System.out.println("requestGetMap :" + url);
        super.show(this.getWaitCanvas());
        this.mapView.setUrl(url, false);
        this.requestSender.requestMap(url);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestNewAlias(int errorView, int nextview, String aliasMovil, String num) {
        System.out.println("requestNewAlias : " + aliasMovil + num);
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestName(aliasMovil, num);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    /**
     * This method and the next three take the screen to return to from the caller, rather than
     * reading the current display.
     */
    public final void requestAddLocator(int errorView, int nextview, Displayable lDisp, String num) {
        System.out.println(" requestAddLocator : " + num);
        this.lastDisplayable = lDisp;
        super.show(this.getWaitCanvas());
        this.requestSender.requestLocalizar(num);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestDeleteLocator(int errorView, int nextview, Displayable lDisp, String num) {
        System.out.println("requestdeleteLocator : " + num);
        this.lastDisplayable = lDisp;
        super.show(this.getWaitCanvas());
        this.requestSender.requestEliminar(num);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestLocalizable(int errorView, int nextview, Displayable lDisp) {
        System.out.println("requestLocalizable : ");
        this.lastDisplayable = lDisp;
        super.show(this.getWaitCanvas());
        this.requestSender.requestActivar();
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestNoLocalizable(int errorView, int nextview, Displayable lDisp) {
        System.out.println("requestNoLocalizable : ");
        this.lastDisplayable = lDisp;
        super.show(this.getWaitCanvas());
        this.requestSender.requestDesactivar();
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestSchedule(int errorView, int nextview) {
        System.out.println("requestHorario : ");
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestSchedule();
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestScheduleReset(int errorView, int nextview) {
        System.out.println("requestResetHorario : ");
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        // Passes the contacts currently held by the locators screen to the request manager.
        this.requestSender.restoreRequests(this.locatorsView.contacts);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestScheduleUpdate(int errorView, int nextview, String weekdayStart, String weekdayEnd, String weekendStart, String weekendEnd) {
        System.out.println("requestResetHorario : ");
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestHorario(this.locatorsView.contacts, weekdayStart, weekdayEnd, weekendStart, weekendEnd);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestExcursionStart(int errorView, int nextview, String duration, String phone) {
        System.out.println("requestResetHorario : ");
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestExcursion(duration, phone);
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestExcursionEnd(int errorView, int nextview) {
        System.out.println("requestResetHorario : ");
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestExcursionEnd();
        this.nextView = nextview;
        this.returnView = errorView;
    }

    public final void requestExcursion(int errorView, int nextview) {
        System.out.println("requestExcursion : ");
        this.lastDisplayable = super.display.getCurrent();
        super.show(this.getWaitCanvas());
        this.requestSender.requestHistory();
        this.nextView = nextview;
        this.returnView = errorView;
    }
    
    
    /**
     * Handles raw byte replies; only type 15 is acted on, by giving the bytes and the stored
     * mapOption to the map view and then showing event 21, the map. Other types are ignored, and
     * this path leaves the wait canvas field as it is.
     */
    public final void onBinaryResult(int requestType, byte[] data) {
		System.out.println(" serverRequesBinarytResult length "+data.length + " lastDisplayable:"+ lastDisplayable.toString());		
        

        System.out.println(" serverRequesBinarytResult length " + data.length);

        switch(requestType) {
        case 15:
            this.mapView.setMapData(data, this.mapOption);
            this.onEvent(21, true);
            break;
       
        default:
            break;
        }
	}

    /**
     * A null reply, an empty reply of any type but 0, or a reply whose first element equals
     * errorPrefix shows an error dialog over lastDisplayable and returns. Any other reply goes by
     * request type to the view that owns the data. Example: a reply of ERROR, any value, then a
     * message text shows that message text in the dialog.
     */
    public final void onServerResult(int requestType, Vector resultVector) {
        System.out.println("serverRequestResult ini "
        		+ " type :" + requestType
        		+ "Vecto length " + (resultVector == null ? "null" : String.valueOf(resultVector.size()))
        		+ "lastDisplayable " + lastDisplayable.toString());    

        // Cleared before any branch, so the next request builds a fresh wait canvas whatever the
        // outcome.
        this.waitCanvas = null;

        System.out.println("serverRequestResult 1");
        if (resultVector == null) {
            System.out.println("serverRequestResult "
            		+ " type :" + requestType
            		+ "result==null  ");                    
  
            if (requestType == 0) {
                this.goBack();
            }

            this.showTextScreen("Error", "Error en la petición al servidor. Inténtelo de nuevo.", lastDisplayable);
            return;
        } else if (resultVector.isEmpty() && requestType != 0) {
            System.out.println("serverRequestResult "
            		+ " type :" + requestType
            		+ "result EMPTY");         
            
            if (requestType == 0) {
                this.goBack();
            }

            this.showTextScreen("Error", "Error en la petición al servidor. Inténtelo de nuevo.", lastDisplayable);
            return;
        } else {
            if (!resultVector.isEmpty() && resultVector.elementAt(0).equals(this.errorPrefix)) {
                
            	System.out.println("serverRequestResult "
                		+ " type :" + requestType
                		+ "ERROR "
                		+ (String)resultVector.elementAt(2));      
                
                
            	if (requestType == 0) {
                    this.goBack();
                }

                this.showTextScreen("Error", (String)resultVector.elementAt(2), lastDisplayable);
                return;
            } else {
            	System.out.println("serverRequestResult 2");
            	
                LocatorAttribute newContact;
                Vector movilList;
                
                switch(requestType) {
                case 0:
                    System.out.println("requestType case 0");
                    movilList = new Vector(100, 1);
                    Vector locatorList = new Vector(100, 1);

                    // Splits the contacts by kind: LOCATABLE ones feed the search list, LOCATOR
                    // ones the locators list, and any other kind is dropped.
                    for(int index = 0; index < resultVector.size(); ++index) {
                        newContact = (LocatorAttribute)resultVector.elementAt(index);
                        if (newContact.kind == "LOCATABLE") {
                            movilList.addElement(newContact);
                        } else if (newContact.kind == "LOCATOR") {
                            locatorList.addElement(newContact);
                        }
                    }

                    this.searchView.setResults(movilList);
                    this.locatorsView.setContacts(locatorList);
                    // setResults marks the search screen as loaded, so if nextView is that screen,
                    // showing it displays the list instead of requesting it again.
                    this.onEvent(this.nextView, true);
                    break;
                case 1:
                    System.out.println("requestType case 1");
                    TripData loc = new TripData();
                    // Only the first element is read, as the located point; the archive record is
                    // built from it and from the contact last chosen on the search screen.
                    MapPoint locData = (MapPoint)resultVector.elementAt(0);

                    // The find date comes from the device clock when the reply arrives, not from
                    // the reply.
                    loc.findDate = ScreenHelper.formatDate(new Date().toString());	
                    
                    LocatorAttribute contact = this.searchView.selected;
                    // The record is named by the alias, or by the number when the alias is blank
                    // after trimming.
                    if (contact.alias.trim().compareTo("") == 0) {
                    	loc.name = contact.number;
                    } else {
                    	loc.name = contact.alias;
                    }

                    System.out.println("Manager iLiteral: " + locData.literal);
                    
                    loc.message =ScreenHelper.cleanText(locData.literal);
                    
                    System.out.println("Manager iLiteral quitarCara: " + loc.message);
                    loc.x = ScreenHelper.cleanText(locData.x.trim());
                    loc.mapUrl = ScreenHelper.cleanText(locData.mapUrl.trim() );
                    // The precision is cleaned and then formatted; the point, contact and record
                    // then go to showLocation with shouldSave true.
                    loc.uncertainty = ScreenHelper.formatPrecision(ScreenHelper.cleanText(locData.precision));                 
                    this.showLocation(locData, contact, loc, true);
                    break;
                case 2:
                    System.out.println("Alias modificado");
                	this.searchView.applyAlias();
                    break;
                // Any type with no case of its own, such as 3 or 15, lands here and does nothing;
                // the position of default among the cases does not change which case matches.
                default:
                    break;
                case 4:
                    System.out.println("Añadir Localizador");
                	this.locatorsView.onAddConfirmed();
                    break;
                case 5:
                    System.out.println("Eliminar Localizador");
                	this.locatorsView.onDeleteConfirmed();
                    break;
                case 6:
                    System.out.println("Estado localizable");
                	this.settingsView.onLocationEnabled();
                    break;
                case 7:
                    System.out.println("Estado no localizable");
                	this.settingsView.onLocationDisabled();
                    break;
                case 8:
                    System.out.println("Manager - Horario modificado");
                	this.settingsView.onScheduleModified();
                    break;
                case 9:
                	this.settingsView.onScheduleRestored();
                    break;
                case 10:
                    System.out.println("consultar horario");
                	// Type 10 passes the whole reply to the settings screen.
                	this.settingsView.showSchedules(resultVector);
                    break;
                case 11:
                    System.out.println("inicioExcursion");
                	this.excursionsView.onExcursionStarted();
                    break;
                case 12:
                    System.out.println("finExcursion result");
                	this.excursionsView.onExcursionEnded();
                    break;
                case 13:
                    System.out.println("Ver excursion result Next View id "+this.nextView);
                    // The trips are set before the view is shown, so it shows them rather than
                    // asking for them again.
                    this.excursionDetailView.setTrips(resultVector);
                    this.onEvent(this.nextView, true);
                    break;
                case 14:
                    System.out.println("requestType case 14");
                    // Type 14 shows nextView first, then sets the main view's message from element
                    // 1 and refreshes the main view.
                    this.onEvent(this.nextView, true);
                    System.out.println("requestType case 14.1");
                    this.mainView.setMessage((String)resultVector.elementAt(1));
                    System.out.println("requestType case 14.2");
                    this.mainView.refresh();
                    System.out.println("requestType case 14.3");
                }
            }
        }

        // Reached only on the dispatch path; the error branches return before it.
        System.gc();
    }

    /**
     * Only error type 0, no network connection, does anything: it shows the main view, pushing it
     * on the history, and then shows the connection dialog over the main view's screen rather than
     * over lastDisplayable.
     */
    public final void onGeneralError(int errorType) {
        System.out.println("Manager serverGeneralError");
        switch(errorType) {
        case 0:
            System.out.println("noConnectionErrorId");
            System.out.println("last Displayable:"+ lastDisplayable.toString());
            super.showView(this.mainView, true);

            this.showTextScreen("Error",
            		"No existe conexión de red. No es posible utilizar los servicios que ofrece Localízame, para volver a utilizarlos debe salir de la aplicación y seleccionar la posibilidad de acceso a red.",
            		this.mainView.getDisplayable());
            
        default:
        }
    }

    /**
     * Returns to the screen captured when the request began; only when none was captured does it
     * show the stored error view id instead.
     */
    public final void onRequestCancelled(int requestType) {
        System.out.println("serverRequestCancelled "
        		+ " type :" + requestType);  
        

        this.waitCanvas = null;
        if (this.lastDisplayable != null) {
            super.show(this.lastDisplayable);
        } else {
            this.onEvent(this.returnView, true);
        }

    }

    /**
     * Fills the location screen from a fresh result and shows it as event 8; shouldSave is passed
     * on to the screen unchanged.
     */
    public final void showLocation(MapPoint location, LocatorAttribute contact, TripData loc, boolean shouldSave) {
        System.out.println("Manager Show Location - 1:");
        this.localizationView.setLocalization(location, contact, loc, shouldSave);
        System.out.println("Manager Show Location - 2:");
        this.onEvent(8, true);
        System.out.println("Manager Show Location - 3:");
    }

    /**
     * Like showLocation, but the screen is filled from a stored record, with no contact or record
     * object.
     */
    public final void showLocalization(MapPoint location, boolean shouldSave) {
        System.out.println(" Manager showLocalization ini ");
        this.localizationView.setLocalizationFromRecord(location, shouldSave);
        System.out.println(" Manager showLocalization 1 ");
        this.onEvent(8, true);
    }

    /**
     * Inserts the location into the store, then shows a confirmation form that returns to lDisp.
     */
    public final void saveLocation(String position, String date, String aliasMovil, String phone, String extendedPhone, String precision, String literal, Displayable lDisp) {
        this.locationStore.insertLocation(position, date, aliasMovil, phone, extendedPhone, precision, literal);
        this.showTextForm("Localización", "Localización archivada  correctamente.", lDisp);
        System.out.println("Save Location fin" );
        
    }

    public final String[][] getLocations() {
        return this.locationStore.listLocations();
    }

    public final int countLocations() {
    	 System.out.println("numberLocations ini" );         
         int ret=this.locationStore.countLocations();
         System.out.println("numberLocations fin " + ret);
        
        return ret;
    }

    public final void deleteLocation(int index) {
    	  System.out.println(" Manager deleteLocation(index) : " + index);         
        this.locationStore.deleteLocation(index);
    }

    public final void setMapMode(int mapMode) {
        this.mapView.setZoom(mapMode);
    }
}
