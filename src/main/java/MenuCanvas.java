/*
 * Base for full-screen MIDP screens that draw their own title, subheader, subtitle, scrolling menu
 * Container, command bar and scroll indicators, instead of using native soft keys. The constructor
 * builds the menu, the CommandBar and the title. The first showNotify runs initLayout, which
 * applies the Attributes definition (or the default one from Labels), measures the command bar and
 * derives fullBottom, visibleBottom and the content bounds that paintBody uses. Painting,
 * pending-update polling and all three key handlers synchronize on one lock. Keys reach the menu
 * first unless the command bar is active, and then the bar. Commands are routed through
 * CommandRelay to the focused item chain before the registered CommandListener.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply getScreenName, which picks the default definition from Labels when none is
 * passed to the constructor.
 */
public abstract class MenuCanvas extends Canvas {

    //Menue-Container
    public Container menu;

    //definiert das Aussehen und Verhalten des Menues
    public Attributes definition;

    //Hintergrund, wenn vorhanden
    public Painter background;

    //Overlay ueber dem Hintergrund
    public ItemOwner overlay;

    //Screen Abmessungen
    public int width;
    /**
     * Read from getWidth/getHeight in the constructor and replaced only in sizeChanged.
     */
    public int height;
    
    //untere Grenze des Inhalts ohne Vollbild und die aktuell sichtbare
    public int fullBottom;
    /**
     * fullBottom is the top edge of the command bar. visibleBottom is where content ends and the
     * bar is painted: it equals height in full-screen mode and fullBottom otherwise. Example:
     * height 320 and bar height 40 give fullBottom 280; visibleBottom is also 280 unless
     * setFullScreenMode(true) moved it to 320.
     */
    public int visibleBottom;

    //Name des Screens
    public String screenName;

    //leitet Kommandos an das fokussierte Item oder den Listener weiter
    private CommandRelay commandRelay;

    //horizontale Ausrichtung
    private boolean centerAlign, rightAlign;
    //vertikale Ausrichtung
    private boolean centerVertical, bottomVertical;
    
    //Breite an die bevorzugte Breite des Menues anpassen
    private boolean fitWidth;
    
    //Hoehe an die bevorzugte Hoehe des Menues anpassen
    private boolean fitHeight;

    //war die Canvas bereits initialisiert?
    private boolean initialized;
    
    //Hoehe der Menueleiste
    //0 bedeutet keine Leiste
    public int menuBarHeight;

    //Hintergrund ueber die volle Hoehe zeichnen
    private boolean fullHeightBackground;

    //Kommando vom Typ OK, wird bei FIRE ausgefuehrt, wenn das Menue die Taste nicht verarbeitet
    private Command okCommand;
    
    //zeigt alle Kommando-Eintraege an
    private final CommandBar commandBar;

    //aktuell selektiertes Item ohne Menue (null wenn keines)
    private Item currentItem;

    //aktuelle Anzeige der Scroll-Indikatoren
    private boolean showScrollIndicator;
    /**
     * paintBody sets these from the menu's scroll state, and paint overwrites them from the
     * command bar while the bar is active.
     */
    private boolean upIndicator, downIndicator;
    private int indicatorColor;
    /**
     * Top-left corner and side of the indicator block in the bar area, computed in initLayout and,
     * when both arrow images load, in applyDefinition.
     */
    private int indicatorX, indicatorY, indicatorSize;

    //Bilder fuer Pfeile 
    private Image upArrowImage, downArrowImage;

    //Titel nur ausserhalb des Vollbildmodus anzeigen
    private boolean showTitle = true;
    //Untertitel unter dem Titel
    private TextElement subtitle;
    private boolean hasSubtitle;
    /**
     * Zero when the subtitle text is null; counted as header space in setContentBounds.
     */
    public int subtitleHeight;

    //Grenzen des Menuebereichs
    public int contentX, contentY;
    /**
     * Written only by setContentBounds; paintBody places the menu from these values.
     */
    public int contentWidth, contentHeight;
   
    //Abstaende aus der Definition
    private int leftPadding, rightPadding;
    /**
     * applyDefinition copies paddingLeft into both leftPadding and rightPadding.
     */
    private int topPadding, bottomPadding;
    
    //Hintergrund erst unterhalb des Titels beginnen
    private boolean backgroundBelowTitle;
    
    //vorigen Screen als Hintergrund zeigen
    private boolean showPrevious;
    private Image previousSnapshot;
    /**
     * Created in showNotify when showPrevious is set, and dropped in hideNotify.
     */
    private Painter snapshotOverlay;
    
    //synchronisiert Zeichnen, Updates und Tastenbehandlung
    private final Object lock = new Object();

    //vom aktuellen Item hinzugefuegte Kommandos
    private ItemList addedCommands;

    //wird nach einer vom Menue verarbeiteten Taste benachrichtigt
    public Refreshable keyListener;
    /**
     * Cleared in the finally block of keyPressed, so notifyKeyListener fires at most once per
     * press.
     */
    private boolean keyNotified;

    //Stil fuer den Titel
    private Attributes titleStyle;

    //Aktueller Titel
    public Item titleBar;
    //Hoehe des Titels
    public int titleHeight;

    //Aktueller Unterkopf
    private Item subHeader;
    /**
     * Counted in the header space by setContentBounds, and added below the title in paint when a
     * subheader is set.
     */
    public int subHeaderHeight;

    /**
     * Sizes read here are provisional: initLayout later moves both bottoms above the measured
     * command bar. setTitle runs last because it measures the title at the padded width. Before
     * initialization it sets only the fields and does not repaint.
     */
    public MenuCanvas(String title, Attributes d, boolean haveMenu) {
        // Calls Canvas directly because this class overrides setFullScreenMode to mean title
        // visibility; the Canvas itself always stays full-screen.
        super.setFullScreenMode(true);

        height = getHeight();
        visibleBottom = height;
        fullBottom = visibleBottom;
        width = getWidth();

        //erstelle ein Menu
        if (haveMenu) {
            // The menu keeps a back link to this screen through cachedScreen, which initLayout
            // sets again.
            menu = new Container(true);
            menu.cachedScreen = this;
            menu.autoFocus = true;
        }
        definition = d;

        commandRelay = new CommandRelay();

        //erstelle eine Kommandoleiste
        commandBar = new CommandBar(this, Labels.commandBarStyle);
        setTitle(title);
    }

    /**
     * Sends a command to the first item, from the current item down its chain of selected items,
     * whose commands list holds it; otherwise it goes to the listener from setCommandListener.
     */
    private class CommandRelay implements CommandListener {

        public CommandListener listener;

        public final void commandAction(Command commandpressed, Displayable d) 
        {
            //zuerst das fokussierte Item fragen
            Item item = getCurrentItem();
            // When the current item has both a listener and commands, only that item is asked. The
            // descent below runs only when one of them is missing and the item is a Container.
            if ((item != null) && (item.listener != null) && (item.commands != null)) {
                if (item.commands.contains(commandpressed)) {
                    item.listener.handleCommand(commandpressed, item);
                    return;
                }
            } 
            else if (item instanceof Container) {
                //in die Hierarchie der Auswahl hinunter gehen
                item = ((Container) item).selectedItem;

                // Follows selectedItem through nested Containers until a non-Container or a null
                // selection ends the walk.
                while (item != null) {
                    if ((item.listener != null) && (item.commands != null)) {
                        if (item.commands.contains(commandpressed)) {
                            //wir haben ein Match 
                            item.listener.handleCommand(commandpressed, item);
                            return;
                        }
                    }

                    if (item instanceof Container) {
                        item = ((Container) item).selectedItem;
                    } 
                    else {
                        item = null;
                    }
                }
            }

            //sonst an den registrierten Listener weitergeben
            if (listener != null) {
                // Without a registered listener, a command nobody matched is dropped.
                listener.commandAction(commandpressed, d);
            }
        }
    }

    /**
     * Runs on first show and again from sizeChanged. The definition is applied first because the
     * paddings, arrow images and bar style it sets feed every measurement below. The shared
     * animation thread is created by the first screen to run this and is started only at the end,
     * after layout.
     */
    private void initLayout() {
        //der erste initialisierte Screen startet den Animations-Thread
        boolean firstTime = false;

        if (Labels.animationThread == null) {
            Labels.animationThread = new UpdateThread();
            firstTime = true;
        }
        
        // After the first run, definition holds the default applied below. Later calls therefore
        // take screenName from definition.screenName rather than from getScreenName.
        if (definition != null) {
            applyDefinition(definition);
        }
        if (definition == null) {
            //ohne Definition die Standard-Definition fuer diesen Screen benutzen
            screenName = getScreenName();
            applyDefinition(Labels.getDefinition(this));
        } 
        else {
            screenName = definition.screenName;
        }
        
        int maxWidth = width - (leftPadding + rightPadding);
        menuBarHeight = commandBar.getPreferredHeight(maxWidth, maxWidth);

        //Groesse der Scroll-Indikatoren
        int indHeight;
        int indWidth;

        // Without images, the indicator is a square whose side is the bar's indicatorHeight +
        // indicatorSpacing + padding. An up arrow image replaces the side with its own width and
        // height.
        indHeight = indWidth = commandBar.indicatorHeight 
                    + commandBar.indicatorSpacing
                    + commandBar.padding;

        if (upArrowImage != null) {
            indWidth = upArrowImage.getWidth();
            indHeight = upArrowImage.getHeight();
        }

        indicatorSize = indWidth;
        // Centers the block horizontally. Example: width 240 and indWidth 12 give 120 - 6 = 114.
        indicatorX = (width >> 1) - (indWidth >> 1);

        //freier Platz in der Menueleiste neben den Indikatoren
        int indSpace;
        // Space left in the bar after two stacked arrows and a 1-pixel gap; half of it offsets the
        // pair so it sits vertically centered. Example: menuBarHeight 30 and indHeight 9 give
        // space 11, so indicatorY = height - 30 + 5.
        indSpace = menuBarHeight - ((indHeight << 1) + 1);
        System.out.println("space=" + indSpace + ", menubarHEIGHT=" + menuBarHeight);
        indicatorY = height - menuBarHeight + (indSpace >> 1);
        // Keeps any gap between fullBottom and visibleBottom across re-measurement. Example:
        // before the first layout both are 320, so the gap is 0; a bar of 40 then sets both to
        // 280.
        int hiddenHeight = fullBottom - visibleBottom;
        fullBottom = height - menuBarHeight;
        visibleBottom = fullBottom - hiddenHeight;

        if (menu != null) {
            menu.cachedScreen = this;
        }

        // Content spans the whole width and reaches down to visibleBottom before padding and
        // headers are removed.
        setContentBounds(0, 0, width, visibleBottom);

        if (firstTime) {
            Labels.animationThread.start();
        }

        initialized = true;
    }

    //setze aktuelle Content-Grenzen
    public final void setContentBounds(int contentTopX, int contentTopY, int contentAreaWidth, int contentAreaHeight) 
    {
        //linke obere Koordinaten
        int top_X, top_Y;

        //Breite und Hoehe
        int w, h;

        top_X = contentTopX + leftPadding;
        w = contentAreaWidth - (leftPadding + rightPadding);
        top_Y = contentTopY + topPadding;
        h = contentAreaHeight - topPadding;

        int headers = titleHeight + subHeaderHeight + subtitleHeight;
        top_Y += headers;
        h -= headers;

        contentX = top_X;
        contentY = top_Y;
        contentWidth = w;
        contentHeight = h;

        //propagiere zum Menu
        if (menu != null) {
            menu.setViewHeight(h);
        }
    }

    /**
     * Lays out on first show, captures the previous screen if configured, notifies items and the
     * menu, lays out any invalid bar, menu or title, and refreshes the bounds. Any exception is
     * printed and swallowed; currentScreen is set in every case.
     */
    public void showNotify() {
        try {
            if (!initialized) {
                initLayout();
            }
            
            //der vorige Screen wird in ein Bild gemalt und als
            //Hintergrund benutzt
            if (showPrevious) {
                Displayable prev = Labels.display.getCurrent();
                // Only another MenuCanvas is captured, by calling its paint into an image the size
                // of this screen; the image is created when none is held.
                if ((prev != this) && (prev instanceof MenuCanvas)) {
                    if (previousSnapshot == null) {
                        previousSnapshot = Image.createImage(this.width, this.height);
                    }

                    Graphics prevdraw = previousSnapshot.getGraphics();
                    ((MenuCanvas) prev).paint(prevdraw);

                    //halbtransparenter Hintergrund ueber dem vorigen Screen
                    snapshotOverlay = new BufferedFill(0x96000000);
                }
            }

            Item[] items = getItems();
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                item.cachedScreen = this;
                item.showNotify();
            }

            if (menu != null) {
                menu.showNotify();
            }

            // Uses the Canvas method so that showTitle and visibleBottom keep the values this
            // class manages.
            super.setFullScreenMode(true);

            int maxWidth = width - (leftPadding + rightPadding);

            // Each part is laid out only when its layoutValid flag is false, with the padded width
            // passed as both width arguments.
            if (!commandBar.layoutValid) {
                commandBar.layout(maxWidth, maxWidth);
            }

            if (menu != null) {
                if (!menu.layoutValid) {
                    menu.layout(maxWidth, maxWidth);
                }
            }
            if (titleBar != null) {
                if (!titleBar.layoutValid) {
                    titleBar.layout(maxWidth, maxWidth);
                }
            }

            //setze die Content Bounds
            setContentBounds(0, 0, width, visibleBottom);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Labels.currentScreen = this;
    }
    
    public void hideNotify() {
        //entferne den Screenhintergrund
        previousSnapshot = null;
        snapshotOverlay = null;
        
        Item[] items = getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].hideNotify();
        }

        if (menu != null) {
            menu.hideNotify();
        }
    }

    /**
     * Makes d the active definition and copies its background, border, paddings, layout flags,
     * arrow images, title style and options into fields. A previous, different definition has its
     * background released first. d must be non-null.
     */
    public final void applyDefinition(Attributes d) {
        if ((d != definition) && (definition != null)) {
            definition.releaseBackground();
        }

        //speichere Definition
        definition = d;

        background = d.background;
        overlay = d.border;
        //speichere Abstaende
        leftPadding = rightPadding = d.paddingLeft;
        topPadding = d.paddingTop;
        bottomPadding = d.paddingBottom;
        
        if (menu != null) {
            menu.applyStyle(d, true);
        }

        //Layout-Flags der Definition auswerten
        centerVertical = ((d.layoutFlags & 0x30) == 0x30);
        bottomVertical = !centerVertical && (d.layoutFlags & 0x20) == 0x20;
        centerAlign = ((d.layoutFlags & 3) == 3);
        rightAlign = !centerAlign && (d.layoutFlags & 2) == 2;
        fitWidth = (d.layoutFlags & 0x400) == 0x400;
        fitHeight = (d.layoutFlags & 0x1000) == 0x1000;

        String strupArrow;
        // A missing or unloadable image leaves the field null, and paint then falls back to drawn
        // triangles.
        if ((strupArrow = d.getString(102)) != null) {
            try {
                upArrowImage = Labels.loadImage(strupArrow, true);
            } catch (IOException ex) {
                upArrowImage = null;
            }
        } else {
            //reset dieses Bild falls vorhanden
            upArrowImage = null;
        }

        String strdownArrow;
        if ((strdownArrow = d.getString(103)) != null) {
            try {
                downArrowImage = Labels.loadImage(strdownArrow, true);
            } catch (IOException ex) {
                downArrowImage = null;
            }
        } else {
            //reset das Bild falls vorhanden
            downArrowImage = null;
        }

        // Only when both images loaded: their heights are stacked and the pair sits
        // commandBar.bottomPadding + 1 above the screen bottom. initLayout, which calls this
        // method, then recomputes these values from the up image alone.
        if (upArrowImage != null && downArrowImage != null) {

            //gemeinsame Hoehe beider Pfeile
            int indHeight = upArrowImage.getHeight() + downArrowImage.getHeight();
            //maximale Bildbreite
            int indWidth = Math.max(upArrowImage.getWidth(), downArrowImage.getWidth());

            indicatorSize = indWidth;
            indicatorX = width / 2 - indWidth / 2;
            indicatorY = height - (commandBar.bottomPadding + 1 + indHeight);
        }

        //Stil fuer den Titel, wenn vorhanden
        titleStyle = (Attributes) d.getValue(2);
        int maxWidth;
        // With a title style, the title is restyled and remeasured. Without one, a laid-out title
        // is marked invalid and only its height is remeasured.
        if ((titleStyle != null) && (titleBar != null)) {
            titleBar.applyStyle(titleStyle);

            maxWidth = width - (leftPadding + rightPadding);
            titleHeight = titleBar.getPreferredHeight(maxWidth, maxWidth);
        } else if (titleBar != null) {
            if (titleBar.layoutValid) {
                titleBar.layoutValid = false;

                maxWidth = width - (leftPadding + rightPadding);
                titleHeight = titleBar.getPreferredHeight(maxWidth, maxWidth);
            }
        }
        
        Boolean backgr;
        // These options change only when the definition holds them, so a definition without them
        // keeps the earlier setting.
        if ((backgr = d.getBoolean(116)) != null) {
            //vorigen Screen als Hintergrund?
            showPrevious = backgr.booleanValue();
        }

        Integer fullHeight;
        if ((fullHeight = d.getInt(153)) != null) {
            // Only the value 1 turns this on; any other present value turns it off.
            fullHeightBackground = fullHeight.intValue() == 1;
        }

        Integer shiftCon;
        if ((shiftCon = d.getInt(154)) != null) {
            backgroundBelowTitle = shiftCon.intValue() == 1;
        }
    }

    /**
     * Returns false before initLayout. Afterwards, under the lock, it ORs each part's update
     * result; the non-short-circuit |= still advances the bar, menu and title after an earlier
     * part has changed. An exception reports no change.
     */
    public boolean hasPendingUpdates() {
        if (!initialized) {
            return false;
        }

        synchronized (lock) {
            try {
                //animiere Hintergrund, Kommandoleiste, Menue und Titel
                boolean changed = false;
                if (background != null) {
                    changed = Painter.isActive();
                }

                changed |= commandBar.updateContent();
                if (menu != null) {
                    changed |= menu.updateContent();
                }
                if (titleBar != null) {
                    changed |= titleBar.updateContent();
                }
                
                return changed;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Draws, in order: the previous-screen snapshot, the background, title, subheader, the menu
     * clipped to the content area, subtitle, overlay, command bar and scroll indicators. It holds
     * the same lock as the key handlers, so a key is never handled halfway through a frame.
     */
    public void paint(Graphics g) 
    {
        synchronized (lock) {
            //male vorherigen Screen, wenn noetig
            if (showPrevious && previousSnapshot != null) {
                g.drawImage(previousSnapshot, 0, 0, Graphics.LEFT | Graphics.TOP);

                //lege Overlay ueber den vorherigen Screen
                snapshotOverlay.paint(0, 0, width, visibleBottom, g);
            }
            
            // The default box is the full width minus side padding and the full height minus top
            // and bottom padding. This local contentHeight hides the field of the same name.
            int maxWidth = width - leftPadding - rightPadding;
            int x0 = leftPadding;
            int right = x0 + maxWidth;
            int contentHeight = height - topPadding - bottomPadding;
            int y0 = topPadding;

            // The box shrinks to the menu's preferred width, and the title is remeasured when it
            // is wider than that. Example: width 240, no padding, menu 160, centered gives x0 40
            // and right 200.
            if (fitWidth) {
                //hole exakte Menuebreite
                int menuWidth = contentWidth;
                if (menu != null) {
                    menuWidth = menu.getPreferredWidth(maxWidth, maxWidth);
                    
                    //Titelhoehe fuer die Menuebreite neu berechnen
                    if (titleBar != null) {
                        int hWidth = titleBar.width;
                        if (hWidth > menuWidth) {
                            titleHeight = titleBar.getPreferredHeight(menuWidth, menuWidth);
                        }
                    }
                }
                maxWidth = menuWidth;

                //horizontale Ausrichtung
                if (rightAlign) {
                    x0 = right - maxWidth;
                } 
                else if (centerAlign) {
                    x0 = (width - maxWidth) / 2;
                    right = width - x0;
                }
                else {
                    right = x0 + maxWidth;
                }
            }

            // The box height becomes the menu's preferred height plus the title height. Example:
            // visibleBottom 280, height 100, no padding, centered gives y0 90; bottom alignment
            // gives 179.
            if (fitHeight) {
                //Inhaltshoehe
                contentHeight = this.contentHeight;
                if (menu != null) {
                    contentHeight = menu.getPreferredHeight(maxWidth, maxWidth);
                }

                //Gesamthoehe einschliesslich Titel
                contentHeight += titleHeight;

                //vertikale Ausrichtung
                if (bottomVertical) {
                    y0 = visibleBottom - contentHeight - bottomPadding - 1;
                } 
                else if (centerVertical) {
                    y0 = (visibleBottom - topPadding - contentHeight - bottomPadding) / 2;
                }
            }

            if (background != null) {
                //male den Hintergrund
                int bHeight = contentHeight;
                int bY0 = y0;
                // Full-height backgrounds reach from the box top to visibleBottom, ignoring the
                // fitted height.
                if (fullHeightBackground) {
                    bHeight = visibleBottom - topPadding - bottomPadding + 1;
                }
                // Moves the background top below the title while keeping its bottom edge.
                if (backgroundBelowTitle) {
                    bHeight -= titleHeight;
                    bY0 += titleHeight;
                }
                background.paint(x0, bY0, maxWidth, bHeight, g);
            } 
            else {
                //male leeren Hintergrund 
                int bHeight = contentHeight;
                int bY0 = y0;
                if (fullHeightBackground) {
                    bHeight = visibleBottom - topPadding - bottomPadding + 1;
                }
                if (backgroundBelowTitle) {
                    bHeight -= titleHeight;
                    bY0 += titleHeight;
                }
                // Without a background painter, the same area is filled white.
                g.setColor(0xffffff);
                g.fillRect(x0, bY0, maxWidth, bHeight);
            }

            //male Titel
            if (titleBar != null && showTitle) {
                titleBar.paint(x0, y0, x0, right, g);
                y0 += titleHeight;
            }

            //male Unterkopf
            if (subHeader != null) {
                subHeader.paint(x0, y0, x0, right, g);
                subHeader.posY = y0;
                y0 += subHeaderHeight;
            }

            //Beginn des Menues
            int menustart = y0;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            //auf den Inhaltsbereich beschraenken
            g.setClip(x0, y0, maxWidth, visibleBottom - y0);

            // paintBody draws inside the clip running from y0 to visibleBottom; with fitHeight and
            // vertical alignment it reads its top edge from this clip.
            paintBody(g);

            // Resets the clip to the whole screen so the subtitle, overlay and command bar can
            // draw outside the content area.
            g.setClip(0, 0, width, height);

            //Untertitel vorhanden, dann male
            if (hasSubtitle) {
                // Without fit options, the menu starts at contentY, which already excludes
                // subtitleHeight, so the subtitle fills the gap at menustart.
                subtitle.paint(leftPadding, menustart, leftPadding, right, g);
            }

            //Overlay, wenn vorhanden
            if (overlay != null) {
                overlay.paint(x0, topPadding, maxWidth, contentHeight, g);
            }

            //male die Kommandoleiste unten
            commandBar.paint(0, visibleBottom, 0, width, g);

            //Status der Scroll-Indikatoren von der aktiven Kommandoleiste
            if (commandBar.active) {
                // While the bar is active, its indicator state replaces the one paintBody computed
                // for the menu.
                showScrollIndicator = commandBar.showScrollIndicator;
                upIndicator = commandBar.upIndicator;
                downIndicator = commandBar.downIndicator;
            }

            // Without images, the up triangle fills the top half and the down triangle the bottom
            // half, 2 pixels apart. Example: size 12, half 6 gives an up base at y + 5 with its
            // tip at y, and a down base at y + 7 with its tip at y + 12.
            if (showScrollIndicator) {
                g.setColor(indicatorColor);
                int x = indicatorX;
                int y = indicatorY;
                int size = indicatorSize;
                int half = indicatorSize / 2;
                if (upIndicator) {
                    if (upArrowImage != null) {
                        g.drawImage(upArrowImage, x, y, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.fillTriangle(x, y + half - 1, x + size, y + half - 1, x + half, y);
                    }
                }
                if (downIndicator) {
                    if (downArrowImage != null) {
                        int dy;
                        // The down image goes 1 pixel below the up image, or at the half mark when
                        // there is no up image.
                        if (upArrowImage != null) {
                            dy = y + 1 + upArrowImage.getHeight();
                        } else {
                            dy = y + half;
                        }
                        g.drawImage(downArrowImage, x, dy, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.fillTriangle(x, y + half + 1, x + size, y + half + 1, x + half, y + size);
                    }
                }
            }
        }
    } //end paint

    /**
     * Places the menu inside the content bounds and paints it. A menu taller than its view turns
     * the indicators on and stays at contentY. A shorter one may be centered or bottom-aligned.
     * The menu's own width drives horizontal centering and right alignment.
     */
    public void paintBody(Graphics g) 
    {
        //ohne Menue gibt es nichts zu malen
        if (menu == null) {
            return;
        }

        //Koordinaten und Groesse des Menues
        int y0 = contentY;
        int x0 = contentX;
        int h0 = contentHeight;
        int w0 = contentWidth;

        int menuSize = menu.getPreferredHeight(w0, w0);

        showScrollIndicator = false;

        if (menuSize > menu.viewHeight) {
            //Menue ist hoeher als der sichtbare Bereich: Scroll-Indikatoren anzeigen
            showScrollIndicator = true;
            // The down arrow needs more content below the view, and either focus before the last
            // item or a selected item taller than the view.
            upIndicator = menu.scrollOffset != 0;
            downIndicator = (menu.focusIndex != menu.size() - 1
                            || menu.selectedItem != null && menu.selectedItem.height > menu.viewHeight)
                            && menu.getContentOffset() + menuSize > menu.viewHeight;
        } 
        else if (centerVertical) {
            if (fitHeight) {
                //Position kommt aus dem Clip
                y0 = g.getClipY();
            } //zentriere im Menuebereich
            else {
                // Example: h0 258 and menuSize 100 move y0 down by 79.
                y0 = y0 + ((h0 - menuSize) / 2);
            }
        } 
        else if (bottomVertical) {
            if (fitHeight) {
                //Position kommt aus dem Clip
                y0 = g.getClipY();
            } //unten im Menuebereich
            else {
                int vspace = h0 - menuSize;
                y0 = y0 + vspace;
            }
        }

        //horizontale Ausrichtung nach der Menuebreite
        int mwidth = menu.width;
        // Example: w0 232 and menu width 200 give an offset of 16 and a width of 200.
        if (centerAlign) {
            int s = (w0 - mwidth) / 2;
            x0 = x0 + s;
            w0 = w0 - (w0 - mwidth);
        } 
        else if (rightAlign) {
            int hspace = w0 - mwidth;
            x0 = x0 + hspace;
            w0 = w0 - hspace;
        }

        //male Menue
        menu.posX = x0;
        menu.posY = y0;
        menu.paint(x0, y0, x0, x0 + w0, g);

    } //end paintBody

    /**
     * Returns text only when the title is a TextElement.
     */
    public String getTitle() {
        if (titleBar == null) {
            return null;
        } else if (!(titleBar instanceof TextElement)) {
            return null;
        }
        return ((TextElement) titleBar).text;
    }
    
    public void setTitle(String title) {
        setTitleWithStyle(title, null);
    }
    
    /**
     * Replaces the title with a new TextElement, or removes it when h is null. The style is the
     * one passed, or else the definition's title style. The content bounds move and the screen
     * repaints only when initialized and shown. This local titleHeight hides the field until it is
     * copied back.
     */
    public final void setTitleWithStyle(String h, Attributes style) {
       int titleHeight;
        if (h != null) {
            titleBar = new TextElement(null, h, Labels.titleStyle);
            titleBar.cachedScreen = this;

            //Stil des Titels: uebergeben oder aus der Definition
            if (style != null) {
                titleBar.applyStyle(style);
            } else {
                if (titleStyle != null) {
                    titleBar.applyStyle(titleStyle);
                }
            }

            int maxWidth = width - (leftPadding + rightPadding);
            titleHeight = titleBar.getPreferredHeight(maxWidth, maxWidth);
        } else {
            titleBar = null;
            titleHeight = 0;
        }

        this.titleHeight = titleHeight;

        if (initialized) {
            if (super.isShown()) {
                //aktualisiere Position
                setContentBounds(0, 0, width, visibleBottom);

                repaint();
            }
        }
    }
    
    /**
     * Keeps one TextElement and changes its text; null text hides it. The height is measured at
     * the full screen width.
     */
    public final void setSubtitle(String subtitleText) 
    {
        if (subtitle == null) {
            subtitle = new TextElement(null, subtitleText, Labels.subtitleStyle);
            subtitle.cachedScreen = this;
        } 
        else {
            subtitle.setText(subtitleText);
        }

        if (subtitleText == null) {
            subtitleHeight = 0;
            hasSubtitle = false;
        } 
        else {
            subtitleHeight = subtitle.getPreferredHeight(width, width);
            hasSubtitle = true;
        }
        if (initialized && menu != null) {
            // Shifts scrollOffset by the change in content height. Example: a new 16-pixel
            // subtitle changes 258 to 242, so the offset drops by 16.
            int delta = contentHeight;
            setContentBounds(0, 0, width, visibleBottom);
            
            //Scroll-Position um die Hoehenaenderung verschieben
            delta = contentHeight - delta;
            menu.scrollOffset += delta;
        } 
        else {
            setContentBounds(0, 0, width, visibleBottom);
        }
    }

    //Tastenbehandlung
    public void keyPressed(int keyCode) 
    {
        synchronized (lock) {
            int gameAction = -1;
            try {
                try {
                    // getGameAction throws for key codes the device doesn't know, and gameAction
                    // then stays -1.
                    gameAction = getGameAction(keyCode);
                } catch (Exception e) {
                    //Taste ohne Game Action
                }

                boolean menuAction = false;
                if (!commandBar.active) {
                    menuAction = handleMenuKey(keyCode, gameAction);
                }

                if (!menuAction) {
                    if (commandBar.handleKey(keyCode, 0)) {
                        repaint();
                        return;
                    }

                    //Tasten ignorieren, solange das Kommandomenue offen ist
                    if (commandBar.menuOpen) {
                        return;
                    }
                }

                //FIRE ausserhalb des Menues fuehrt das OK-Kommando aus
                if (!menuAction && (gameAction == FIRE) && (keyCode != KEY_NUM5) && (okCommand != null)) {
                    dispatchCommand(okCommand);
                }

                if (menuAction) {
                    notifyKeyListener();

                    repaint();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // Runs on every exit path, so the next press can notify the listener again.
                keyNotified = false;
            }
        }
    }

    /**
     * Repeats go to the bar's digit handling first, and the menu never sees them while the bar is
     * active. Here an unknown game action is 0 rather than -1.
     */
    public void keyRepeated(int keyCode) 
    {
        synchronized (lock) {
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                //ignore
            }

            if (commandBar.handleDigitKey(keyCode, gameAction)) {
                repaint();
                return;
            }

            if (commandBar.active) {
                return;
            }

            boolean menuAction = handleMenuRepeat(keyCode, gameAction);
            if (menuAction) {
                repaint();
            }
        }
    }

    /**
     * Same order as keyRepeated: the bar's releaseKey first, then the menu only while the bar is
     * inactive.
     */
    public void keyReleased(int keyCode) 
    {
        synchronized (lock) {
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                //ignore
            }

            if (commandBar.releaseKey(keyCode, gameAction)) {
                repaint();
                return;
            }

            if (commandBar.active) {
                return;
            }

            boolean menuAction = handleMenuRelease(keyCode, gameAction);
            if (menuAction) {
                repaint();
            }
        }
    }

    public abstract String getScreenName();

    /**
     * Returns a new empty array on each call.
     */
    public static Item[] getItems() {
        return new Item[0];
    }
    
    //Tasten an das Menue weitergeben, false wenn kein Menue
    public final boolean handleMenuKey(int keyCode, int gameAction) {
        if (menu == null) {
            return false;
        }
        else {
            return menu.handleKey(keyCode, gameAction);
        }
    }

    /**
     * Repeats are passed to the menu's handleDigitKey.
     */
    public final boolean handleMenuRepeat(int keyCode, int gameAction) {
        if (menu == null) {
            return false;
        }
        else {
            return menu.handleDigitKey(keyCode, gameAction);
        }
    }

    public final boolean handleMenuRelease(int keyCode, int gameAction) {
        if (menu == null) {
            return false;
        }
        else {
            return menu.releaseKey(keyCode, gameAction);
        }
    }
    
    //benachrichtigt den Listener hoechstens einmal pro Tastendruck
    public final void notifyKeyListener() {
        if (keyListener != null) {
            if (!keyNotified) {
                keyNotified = true;

                keyListener.refresh();
            }
        }
    }

    //Kommando handling
    public void setCommandListener(CommandListener cl) {
        commandRelay.listener = cl;
    }
    
    public void addCommand(Command addCommand) {
        addCommandInGroup(addCommand, Labels.commandStyle);
    }

    /**
     * Every command goes to the bar. Among OK commands, the one with the largest getPriority value
     * is kept, and a tie keeps the earlier one. Example: OK commands with priorities 1 and 3 leave
     * the one with 3.
     */
    public final void addCommandInGroup(Command c, Attributes style) {
        int commandType = c.getCommandType();

        //merke das OK-Kommando mit der hoechsten Prioritaet
        if (commandType == Command.OK) {
            if ((okCommand == null) || (okCommand.getPriority() < c.getPriority())) {
                okCommand = c;
            }
        }

        commandBar.addCommand(c, style);

        //aktualisieren wenn es schon ein Teil des UI ist
        if (super.isShown()) {
            // When shown and initialized with no bar height yet, the bar is measured and
            // visibleBottom is moved above it; fullBottom and the content bounds are left as they
            // are.
            if (menuBarHeight == 0) {
                if (initialized) {
                    int maxWidth = width - (leftPadding + rightPadding);
                    menuBarHeight = commandBar.getPreferredHeight(maxWidth, maxWidth);
                    visibleBottom = height - menuBarHeight;
                }
            }

            repaint();
        }
    }

    /**
     * Only the bar is changed, so okCommand keeps its value.
     */
    public void removeCommand(Command cmd) 
    {
        commandBar.removeCommand(cmd);

        //aktualisiere wenn es schon ein Teil des UI ist
        if (super.isShown()) {
            repaint();
        }
    }

    //setzt das selektierte Item und uebernimmt seine Kommandos
    public final void setCurrentItem(Item item) {
        currentItem = item;

        //fuege Item-Kommandos zu
        if (item.commands != null) {
            Command[] acmds = (Command[]) item.commands.toArray(new Command[item.commands.size]);

            //zuerst initialisiere eine Liste
            if (addedCommands == null) {
                // The list is created once, sized to the first item's command count.
                addedCommands = new ItemList(acmds.length);
            }

            for (int i = 0; i < acmds.length; i++) {
                Command c = acmds[i];

                if (!commandBar.allCommands.contains(c)) {
                    commandBar.addItemCommand(c);
                    addedCommands.add(c);
                }
            }
        } 
        else if (addedCommands != null) {
            addedCommands.clear();
        }

        //aktualisiere wenn es schon ein Teil des UI ist
        if (super.isShown()) {
            repaint();
        }
    }

    /**
     * When the item has commands, every command remembered in addedCommands is removed from the
     * bar, not only this item's. currentItem is cleared only if it is this item.
     */
    public final void removeItemCommands(Item item) 
    {
        if (item.commands != null) {
            if (addedCommands != null) {
                //entferne Item-Kommandos
                Command[] acmds = (Command[]) addedCommands.toArray(new Command[addedCommands.size]);
                for (int i = 0; i < acmds.length; i++) {
                    Command c = acmds[i];
                    commandBar.removeCommand(c);
                }
            }
        }

        if (currentItem == item) {
            currentItem = null;
        }
        
        //aktualisiere wenn es schon ein Teil des UI ist
        if (super.isShown()) {
            repaint();
        }
    }

    /**
     * Deactivates the command bar before relaying, then prints any exception the handler throws.
     */
    public final void dispatchCommand(Command command) {
        commandBar.setActive(false);
        if (commandRelay != null) {
            try {
                commandRelay.commandAction(command, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    /**
     * Replaces the Canvas meaning: true hides the title and lets content and the bar reach height,
     * while false shows the title and ends content at fullBottom.
     */
    public void setFullScreenMode(boolean mode) 
    {
        //Titel nur ohne Vollbild
        showTitle = !mode;
        visibleBottom = mode ? height : fullBottom;
        repaint();
    }

    /**
     * Ignored before the first layout. Setting both bottoms equal before initLayout drops any
     * full-screen gap, so visibleBottom ends up at fullBottom.
     */
    public void sizeChanged(int width, int height) 
    {
        if (!initialized) {
            return;
        }

        this.width = width;
        this.height = height;
        visibleBottom = height - menuBarHeight;
        fullBottom = visibleBottom;
        initLayout();

        //Content-Grenzen neu setzen
        setContentBounds(0, 0, this.width, visibleBottom);
    }

    /**
     * -1 clears the focus. Any other index looks up the item, so a menu is required.
     */
    public final void selectIndex(int index) {
        Item focusTo = null;
        if (index != -1) {
            focusTo = menu.getItem(index);
        }

        selectItemAt(index, focusTo, false);
    }

    /**
     * Moves the selection only to an item with nonzero interactionMode, unless forceFocus is set;
     * index 0 also scrolls to the top. -1 removes focus. Any other case changes nothing.
     */
    public final void selectItemAt(int index, Item item, boolean forceFocus) {
        if ((index != -1) && (item != null) && ((item.interactionMode != 0) || (forceFocus))) {
            //aendere Auswahl
            menu.select(index, item, 0);

            if (index == 0) {
                //Ansicht nach oben
                menu.scrollOffset = 0;
            }
        }
        else if (index == -1) {
            menu.focus(-1);
        }
    }
    
    //holt das aktuelle Item
    public final Item getCurrentItem() {
        if (menu != null) 
        {
            //benutzt das Item, das den Fokus besitzt
            if (menu.active) {
                Item[] array = menu.getItems();
                for (int i = 0; i < array.length; i++) {
                    if (i < menu.firstIndex) {
                        continue;
                    }
                    Item item = array[i];

                    if (item.interactionMode != 0) {
                        return item;
                    }
                }
            }
            //sonst das ausgewaehlte Item des Menues
            return menu.selectedItem;
        } 
        else {
            return currentItem;
        }
    }

    //aktueller Index, -1 ohne Menue
    public final int getCurrentIndex() {
        if (menu != null) {
            return menu.focusIndex;
        }
        return -1;
    }
    
    /**
     * While true, the key handlers keep keys away from the menu.
     */
    public final boolean isCommandBarActive() {
        return commandBar.active;
    }
}
