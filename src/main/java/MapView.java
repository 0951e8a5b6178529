/*
 * Shows the map canvas and turns its commands into zoom, home and back actions. showView reuses
 * the canvas while mapLoaded is true; otherwise it clears the images and requests zoom level 0
 * from the MainController. setMapData sets mapLoaded when bytes arrive. Back clears the images and
 * resets the flag, so the next showView fetches again. setUrl stores the URL cut before its zoom
 * segment, which loadMap then rebuilds.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MapView extends BaseScreen {

    /**
     * True only between a setMapData call and the next back command; decides whether showView
     * refetches.
     */
    public boolean mapLoaded;

    public MapCanvas mapCanvas;

    public Command helpCommand;

    public Command backCommand;

    public Command zoomInCommand;

    public Command zoomOutCommand;

    public Command homeCommand;
    public String baseUrl;
    public String fullUrl;
    public int zoomLevel;

    public MapView(AppNavigator nav, String title, String helpTitle,
            String helpText) {

        super(nav, title, helpTitle, helpText);

        Command cancelCommand = new Command("Cancelar", Command.CANCEL,
                23);
        helpCommand = new Command("Ayuda", Command.HELP, 100);

        Command okCommand = new Command("Aceptar", Command.OK, 2);
        backCommand = new Command("Atrás", Command.BACK, 2);
        zoomInCommand = new Command("Acercar[5]", Command.SCREEN, 22);
        zoomOutCommand = new Command("Alejar[0]", Command.SCREEN, 23);
        homeCommand = new Command("Vista inicial", Command.SCREEN, 24);

        mapLoaded = false;
        ScreenHelper rc = new ScreenHelper();
        mapCanvas = null;
        System.out.println("mapa View2");
        initView();
    }

    private void initView() { // For initialization of the different objects
        System.out.println("wait initView");
        mapCanvas = new MapCanvas(this, super.title, Labels.SCREEN_STYLE);
        mapCanvas.setCommandListener(this);
        mapCanvas.addCommand(helpCommand);
        mapCanvas.addCommand(backCommand);
        mapCanvas.addCommand(zoomInCommand);
        mapCanvas.addCommand(zoomOutCommand);
        mapCanvas.addCommand(homeCommand);
    }

    public final void selectFirst() {
    }

    public final void showView() {
        System.out.println("mapa View showView");

        if (mapLoaded) {
            super.navigator.show(mapCanvas);
        } else {
            mapCanvas.clearImages();
            loadMap(0);
        }
    }

    public final Displayable getDisplayable() {
        System.out.println("Buscar getDisplayable");
        return mapCanvas;
    }

    /**
     * Zoom in returns after its check, but zoom out, home and back have no return, so they also
     * reach the base class handler. The canvas methods return false when no change is possible,
     * and that shows a notice which returns to the canvas.
     */
    public final void commandAction(Command c, Displayable d) {
        System.out.println("mapa View Command " + c.getLabel());
        if (c == zoomInCommand) {
            if (!mapCanvas.zoomIn()) {
                super.navigator.showTextForm(
                        "Mapa", "El zoom se encuentra al máximo.", mapCanvas); //mapCanvas - No retrocede
            }
            return;

        }
        if (c == zoomOutCommand) {
            if (!mapCanvas.zoomOut()) {
                super.navigator.showTextForm(
                        "Mapa", "El zoom se encuentra al mínimo.", mapCanvas);
            }
        }

        if (c == homeCommand) {
            if (!mapCanvas.applyPendingZoom()) {
                super.navigator.showTextForm(
                        "Mapa", "Usted ya se encuentra en la vista inicial.", mapCanvas);
            }
        }



        if (c == backCommand) {
            mapCanvas.clearImages();
            mapLoaded = false;

        }

        super.commandAction(c, d);
    }

    public final void setUrl(String url, boolean citySearch) {
        baseUrl = extractBaseUrl(url);
    }

    public final void setMapData(byte[] mapData, int zoom) {
        mapLoaded = true;
        mapCanvas.setMapImage(mapData, zoom);
    }

    public final void setZoom(int z) {
        mapCanvas.setPendingZoom(z);
    }

    /**
     * Cuts the URL at the first "%2034" so loadMap can append its own segment; a URL without it is
     * kept whole.
     */
    private static String extractBaseUrl(String fullUrl) {
        System.out.println("URL MAPA " + fullUrl);
        String urlTmp = fullUrl;
        int sp = fullUrl.indexOf("%2034");
        if (sp >= 0) {
            urlTmp = fullUrl.substring(0, sp);
        }

        System.out.println("URL BASE " + urlTmp);
        return urlTmp;
    }

    /**
     * Builds baseUrl plus "%2034%20", the zoom and "340%20340"; for base "U" and zoom 2 this gives
     * "U%2034%202%20340%20340". setUrl must run first, or the string begins with "null".
     */
    public final void loadMap(int zoom) {
        zoomLevel = zoom;
        fullUrl = baseUrl + "%2034%20" + zoomLevel + "%20" + "340%20340";

        ((MainController) super.navigator).requestMap(8, 21, fullUrl, zoomLevel);
    }
}
