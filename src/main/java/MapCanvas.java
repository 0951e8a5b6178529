/*
 * Shows one map image at a time, chosen from five zoom slots, and lets the user pan it with the
 * direction keys and change zoom with the 0 and 5 keys. Zoom keys and applyPendingZoom only ask
 * zoomController.loadMap for a level; zoomLevel and the shown image change only when setMapImage
 * receives the bytes. setMapImage and clearImages run computeLayout, which sets the center, step
 * and scroll limits and loads the arrow images that paintBody draws, so one of them must run
 * before painting. A command count takes dismissCommand off the bar on each add and puts it back
 * when the count reaches zero.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends MenuCanvas implements CommandListener
{
  public static final Command dismissCommand;
  private AlertItem alert;
  static 
  {
	dismissCommand = Labels.dismissCommand;
	
  }
  /**
   * Set by showNotify to the screen that was current when this canvas was first shown.
   */
  public  Displayable previous;
  private int commandCount;
  /**
   * Indexed by zoom level 0 to 4; setMapImage keeps at most one slot filled.
   */
  private Image[] zoomImages;
  private Image upArrow;
  private Image downArrow;
  private Image leftArrow;
  private Image rightArrow;
  
  /**
   * Never changed; computeLayout derives minScrollX from it, and it caps centerX. The starting
   * values of minScrollY and maxScrollY are replaced by computeLayout.
   */
  private int maxScrollX = 170;
  private int minScrollX=0 ;
  private int minScrollY = 170;
  private int maxScrollY=0 ;
  
  private int viewWidth; // Alto y ancho de mapa corregido
  private int viewHeight;
  
  private int centerX, centerY;  //Centro
  private int stepX, stepY;// Pasos para desplazar mapa
  
  private int topOffset = 34;  // separacion que se deja para zoom de menu superior
  private int arrowMargin = 5;  // separacion de flechas con bordes reales de visor
  
  /**
   * zoomLevel is the level on screen, newZoomLevel the last level requested from zoomController,
   * pendingZoom a level stored for applyPendingZoom.
   */
  private int zoomLevel;
  private int newZoomLevel;
  private MapView zoomController;
  private int pendingZoom = 0;

  public MapCanvas(MapView p_zoomController, String title, Attributes lg)
  {
    this(title, null, null, lg);
    System.out.println("localizameCanvas1 ini");
    this.zoomController = p_zoomController;
    this.zoomImages = new Image[5];
    this.zoomLevel = 0;
    this.newZoomLevel = 0;
    System.out.println("localizameCanvas2");
    // Overwrites the initializer of 34, so that value is not used on this path.
    this.topOffset = super.titleHeight;  // separacion que se deja para zoom de menu superior
    this.viewHeight = (super.visibleBottom - super.titleHeight+super.menuBarHeight);  // Modificando tamaño
    this.viewWidth  = this.getWidth();  // Modificando tamaño
  }

  private MapCanvas(String title, String caption, Image image, Attributes lg)
  {
    super(title, lg, true);
    
    // The public constructor passes null for both, so no alert is added on that path.
    if ((caption != null) || (image != null)) {
      showAlert(caption, image, null);
    }
    addCommand(dismissCommand);
    super.setCommandListener(this);
  }
  /**
   * Recomputing the layout also recenters the view, so any panning is lost.
   */
  public void clearImages(){
	  this.zoomImages[0] = null;
	  this.zoomImages[1] = null;
	  this.zoomImages[2] = null;
	  this.zoomImages[3] = null;
	  this.zoomImages[4] = null;
	  this.zoomLevel=0;
	  this.newZoomLevel=0;
	  computeLayout(); 
  }
  private void computeLayout()
  {
	System.out.println("*** tamy :"+this.viewHeight);
	System.out.println("*** this.titleHeight :"+super.titleHeight);   
    System.out.println("*** this.menuBarHeight  :"+super.menuBarHeight);
    System.out.println("*** this.screenHeight :"+super.visibleBottom);  
    System.out.println("*** this.originalScreenHeight :"+super.fullBottom);
    System.out.println("** getHeight"+this.getHeight());
    
    // Runs on every new image, so panning restarts at the center. Example: viewWidth 240 gives
    // centerX 120, stepX (340 - 240) / 4 = 25, minScrollX 240 - 170 = 70, so centerX can take 70,
    // 95, 120, 145 or 170: two steps each way.
    this.centerX = this.viewWidth / 2;
    this.centerY = (this.viewHeight / 2 + this.topOffset);
    this.stepX = ((340 - this.viewWidth) / 4);
    this.stepY = ((340 - this.viewHeight) / 4);
    
    System.out.println("*** desY:"+this.stepY);
    this.minScrollX = (this.viewWidth - this.maxScrollX);
    // The vertical limits are two steps either side of the start: viewHeight 260 and topOffset 30
    // give centerY 160 and stepY 20, so centerY runs from 120 to 200.
    this.minScrollY = (this.centerY - 2 * this.stepY);
    this.maxScrollY = (this.centerY + 2 * this.stepY);
    
    System.out.println("***  limyu:"+this.minScrollY);
    System.out.println("*** limyd :"+this.maxScrollY);
    System.out.println("***  posy:"+this.centerY);
    
    try
    {
      // Each arrow loads only once; an IOException is rethrown unchecked and leaves computeLayout
      // and its caller.
      if (this.upArrow   == null) {this.upArrow   = Image.createImage("/mapU.png");}
      if (this.downArrow == null) {this.downArrow = Image.createImage("/mapD.png");}
      if (this.leftArrow == null) {this.leftArrow = Image.createImage("/mapL.png");}
      if (this.rightArrow== null) {this.rightArrow= Image.createImage("/mapR.png");}
    }
    catch (IOException ex)
    {
      throw new RuntimeException("Unable to load Image: " + ex);
    }
    if(upArrow!=null){
    	System.out.println("image Height 0:");
    	System.out.println("***image Height :"+upArrow.getHeight());
       }
  }

  public final void paintBody(Graphics g)
  {
    System.out.println("PAINT zoom Level"+this.zoomLevel);
    System.out.println("*** tamy :"+this.viewHeight);
	System.out.println("*** this.titleHeight :"+super.titleHeight);   
    System.out.println("*** this.menuBarHeight  :"+super.menuBarHeight);
    System.out.println("*** this.screenHeight :"+super.visibleBottom);  
    System.out.println("*** this.originalScreenHeight :"+super.fullBottom);
    System.out.println("** getHeight"+this.getHeight());
    
    //limpiando fondo
    g.setGrayScale(255);   // cambiar por color fondo
    // Gray level 255 is white, so the whole canvas is cleared before drawing.
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(255,255,255); 
   
    
    if (this.zoomImages[this.zoomLevel] != null) {
      // Anchor 3 is HCENTER | VCENTER, so the image's middle sits at (centerX, centerY), the point
      // that panning moves.
      g.drawImage(this.zoomImages[this.zoomLevel], this.centerX, this.centerY, 3);
    }
    // paintar Flechas
    if (this.centerY < this.maxScrollY){ 
    	g.drawImage(this.upArrow,(1*this.viewWidth )/ 2, this.topOffset + this.arrowMargin, 3);
    	
    } 
    if (this.centerY > this.minScrollY){
    	// Measured from the full canvas height so the arrow sits arrowMargin pixels above the menu
    	// bar.
    	int arriba = this.getHeight() - (this.menuBarHeight+this.arrowMargin);
    	System.out.println("** getHeight"+this.getHeight());
    	System.out.println("PINTA FLECHA ABAJO EN :"+arriba );
    	g.drawImage(this.downArrow, (1 * this.viewWidth) / 2, arriba, 3);
    	
    } 
    // This is scrollRight's test, used by the LEFT key; the right arrow uses scrollLeft's test,
    // for RIGHT.
    if (this.centerX + this.stepX <= this.maxScrollX) {
      g.drawImage(this.leftArrow, this.arrowMargin, this.viewHeight / 2 + this.topOffset, 3);
    }
    if (this.centerX - this.stepX >= this.minScrollX) {
      g.drawImage(this.rightArrow, this.viewWidth - this.arrowMargin, this.viewHeight / 2 + this.topOffset, 3);
    }
  }
  
  /**
   * Tests one step ahead, so centerX never passes maxScrollX when keyPressed passes stepX as px.
   */
  private void scrollRight(int px){
    if (this.centerX + this.stepX <= this.maxScrollX) {
      this.centerX += px;
      repaint();
    }
  }
  private void scrollLeft(int px){
    if (this.centerX - this.stepX >= this.minScrollX) {  
      this.centerX -= px;
      repaint();
    }
  }
  private void scrollDown(int x)
  { 
    // Because the vertical limits are exactly two steps from the start, centerY lands on them
    // rather than past them.
    if (this.centerY < this.maxScrollY) {  
      this.centerY += x;
      repaint();
    }
  }
  private void scrollUp(int x)
  {
    if (this.centerY > this.minScrollY) {
      this.centerY -= x;
      repaint();
    }
  }

  /**
   * True means a load was requested, not that the image changed; initially both levels are 0, so
   * it returns false.
   */
  public final boolean applyPendingZoom()
  {
    if (this.pendingZoom != this.zoomLevel) {
      this.newZoomLevel = this.pendingZoom;
      this.zoomController.loadMap(this.newZoomLevel);
      return true;
    }
    return false;
  }
  
  public final boolean zoomIn()
  {
    // Based on zoomLevel, not newZoomLevel, so repeated presses before the image arrives request
    // the same level again.
    if (this.zoomLevel == 0) {
      return false;
    }
    this.newZoomLevel = (this.zoomLevel - 1);
    this.zoomController.loadMap(this.newZoomLevel);
    return true;
  }

  public final boolean zoomOut()
  {
    if (this.zoomLevel == 4) {
      return false;
    }
    this.newZoomLevel = (this.zoomLevel + 1);
    this.zoomController.loadMap(this.newZoomLevel);
    return true;
  }

  public final void setPendingZoom(int zoom)
  {
	System.out.println("** MAp Ini Zoom :"+zoom);
    this.pendingZoom = zoom;
  }

  /**
   * zoom must be 0 to 4, the size of zoomImages. The slot of the level being left is
   * cleared, so only one zoom image is held at a time.
   */
  public final void setMapImage(byte[] buffer, int zoom)
  {   
    System.out.println(" localizame canvas  ini :"+buffer.length+"Zoom Level"+this.zoomLevel+"newZoom Level"+this.newZoomLevel);
    System.out.println(" localizame canvas  1");
    // An undecodable buffer makes createImage throw here, before the slot or zoomLevel changes.
    Image.createImage(buffer, 0, buffer.length);
    System.out.println(" localizame canvas  2");
    this.zoomImages[this.zoomLevel] = null; // imagen anterior
    this.zoomLevel = zoom;
    this.zoomImages[this.zoomLevel] = Image.createImage(buffer, 0, buffer.length);
    System.out.println(" localizame canvas  3");
    // computeLayout recenters, so the new image appears centered.
    computeLayout(); 
    repaint();
    System.out.println(" localizame canvas  fin :");
  }

  public final void addCommand(Command command)
  {
    // Removing an absent command has no effect, so the constructor's call just adds dismissCommand
    // and leaves the count at 1.
    super.removeCommand(dismissCommand);
    super.addCommand(command);
    this.commandCount += 1;
  }
  
  public final void removeCommand(Command command){
    super.removeCommand(command);
    this.commandCount -= 1;
    // When the count drops to zero, the back command is restored. The constructor's
    // addCommand(dismissCommand) counts it too, so the count starts at 1.
    if (this.commandCount == 0) {
      super.addCommand(dismissCommand);
    }
  }

  public final void setCommandListener(CommandListener param)
  {
    CommandListener cl;
    // A null listener falls back to this canvas rather than clearing it.
    if (param == null) {
    	cl = this;
    } else {
    	cl = param;
    }
    super.setCommandListener(cl);
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
  
  }

  private void showAlert(String title, Image image, Attributes param)
  {
    if (param == null) {
      this.alert = new AlertItem(title, image);
    } else {
      this.alert = new AlertItem(title, image, param);
    }
    // The alert item is placed at x 0 and added to the base class menu.
    this.alert.x = 0;
    super.menu.addItem(this.alert);
  }

  public final String getScreenName()
  {
    return "alert";
  }

  public final void keyPressed(int keyCode)
  {
	  System.out.println(" CANVAS keyPressed"+keyCode);
    int action = getGameAction(keyCode);
    // Zoom keys are checked on the raw key code before the command-bar test, so they work even
    // while the bar is active; the zoom results are ignored.
    switch (keyCode) 
    {    
	      case Canvas.KEY_NUM0:
	          zoomOut();
	        break;
	      case Canvas.KEY_NUM5:
	          zoomIn();
	        break;
     	
    }
    if (!isCommandBarActive()) {
      // UP moves the image down, which brings its upper part into view; the other directions
      // work the same way.
      switch (action) {
        case Canvas.UP:
          scrollDown(this.stepY);
          break;
        case Canvas.RIGHT:
          scrollLeft(this.stepX);
          break;
        case Canvas.LEFT:
          scrollRight(this.stepX);
          break;
        case Canvas.DOWN:
          scrollUp(this.stepY);
          break;
      }
    }
    // Every key still reaches the base class after any panning.
    super.keyPressed(keyCode);
  }
  
  public final void showNotify()
  {
    System.currentTimeMillis();
    // Only the first other screen is kept; later shows do not replace it, and neither this canvas
    // nor an empty display is stored.
    if (this.previous == null) 
    {
      Displayable localDisplayable = Labels.display.getCurrent();
      if ((localDisplayable != this) && (localDisplayable != null)) {
        this.previous = localDisplayable;
      }
    }
    super.showNotify();
  }
}
