import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image and text.
 * The position of the image relative to the text can be set with <code>setLayout</code>.
 *
 */
public class AlertItem extends TextElement {
    public Image image;
    private int layout=Graphics.LEFT;
    private int iWidth;
    private int iHeight;
    private int imageOffsetY;
    private int textOffsetY;
    
    /**
     * Creates a new AlertItem element.
     * 
     * @param text the textual content of this element.
     * @param image the associated image.
     */
    public AlertItem(String text, Image image) {
        this(null, text, image, null);
    }
    
    /**
     * Creates a new AlertItem element.
     * 
     * @param text the textual content of this element.
     * @param image the associated image.
     * @param style the style.
     */
    public AlertItem(String text, Image image, Attributes style) {
        this(null, text, image, style);
    }
    
    public AlertItem(String name, String text, Image image, Attributes style) {
        super(name,text,1,style);
        // setImage is skipped for null, which leaves the field at its default.
        if (image != null) {
            setImage(image);
        }
    }
    public String getTypeName()
    {
        return "icon";
    }

    public void layoutText(int targetWidth, int nextWidth) {
        if(image == null){
            super.layoutText(targetWidth, nextWidth);
        } else {
            iWidth = image.getWidth();
            iHeight =image.getHeight();
            
            switch(layout){
                //layout left right image
                case Graphics.LEFT :
                case Graphics.RIGHT :
                    // iWidth now includes the gap hSpace, and that much is taken from the text
                    // width. paintText shifts by the same amount.
                    iWidth += hSpace;
                    targetWidth -= iWidth;
                    super.layoutText(targetWidth, nextWidth-iWidth);
                    // vertical alignment bits (0x30): 0x30 or none centers, 0x20 aligns to the bottom
                    if (iHeight > contentHeight){
                        // When the image is taller than the text, textOffsetY moves the text down and
                        // the content takes the image height. For example, an image of 40 with
                        // text of 20, centered, gives textOffsetY 10 and height 40.
                        imageOffsetY = 0;
                        if((alignment & 0x30)==0x30 || (alignment & 0x30)==0 )
                        	textOffsetY = (iHeight-contentHeight)/2;
                        else if((alignment & 0x30)==0x20)
                            	textOffsetY = iHeight-contentHeight;
                         else
                        	textOffsetY = 0;
                        contentHeight = iHeight;
                    }
                    else if (contentHeight>iHeight){
                        // When the text is taller than the image, imageOffsetY moves the image down
                        // instead, because paintText adds it to the image y.
                        textOffsetY = 0;
                        if((alignment & 0x30)==0x30 || (alignment & 0x30)==0 )
                            imageOffsetY = (contentHeight-iHeight)/2;
                        else if((alignment & 0x30)==0x20)
                            imageOffsetY = contentHeight-iHeight;
                        else
                            imageOffsetY = 0;
                    }
                    else {
                        textOffsetY = 0;
                        imageOffsetY = 0;
                    }
                    // With expand set and the image on the right, the text box takes the whole
                    // target width, so the image sits at the far right edge.
                    if ( expand && layout == Graphics.RIGHT){
                        contentWidth = targetWidth;
                    }
                    this.contentWidth+=iWidth;
                    break; 
                
                //layout image above, below or centered
                default :
                    // For the other layouts, the image height plus vSpace is stacked onto the text
                    // height, and the width is the larger of the two.
                    iHeight += vSpace;
                    super.layoutText(targetWidth, nextWidth);
                    contentHeight += iHeight;
                    if (iWidth > contentWidth)
                        this.contentWidth= iWidth;
                    break;
            }
        }
    }
    
    public void paintText( int x , int y , int xLeftMargin, int xRightMargin , Graphics g){
        // Uses iWidth, iHeight and the offsets from the last layoutText. setImageAndBind and
        // setLayout clear layoutValid to force a new layout after they change.
        if (image!=null){
            if(layout == Graphics.LEFT){
                g.drawImage(image,  x, y+imageOffsetY, Graphics.TOP | Graphics.LEFT);
                x += iWidth;
                xLeftMargin += iWidth;
                y+=textOffsetY;
            } else if(layout == Graphics.RIGHT){
                g.drawImage(image, x+ contentWidth, y+imageOffsetY, Graphics.TOP | Graphics.RIGHT);
                xRightMargin -= iWidth;
                y+=textOffsetY;
            }else if(layout == Graphics.TOP){
                    g.drawImage(image, xLeftMargin+(xRightMargin-xLeftMargin)/2, y, Graphics.TOP | Graphics.HCENTER);
                    y+=iHeight;
                }else if(layout == Graphics.BOTTOM){
                    // The image is anchored to the bottom of the content box, while the text still
                    // starts at y.
                    g.drawImage(image, xLeftMargin+(xRightMargin -xLeftMargin)/2,y+contentHeight, Graphics.BOTTOM| Graphics.HCENTER);
                }else {
                    // Any other layout centers the image in the box, and the text is painted over
                    // it.
                    g.drawImage(image, xLeftMargin+(xRightMargin -xLeftMargin)/2,y+ contentHeight/2, Graphics.VCENTER| Graphics.HCENTER);
                }
        }
        super.paintText(x, y, xLeftMargin, xRightMargin ,g);
    }
    
    /**
     * {@inheritDoc}
     */
    public void applyStyle( Attributes s )
    {
        // retrieve image from the style:
        super.applyStyle(s);
        String imgSrcPrefix;
        if( (imgSrcPrefix = s.getString(6)) != null){
            
        	Item current = this;
        	Item parent = this;
        	// Climbs until the parent is a Container, is missing, or is the top item. current ends
        	// up as the child of that parent.
        	while ((parent = current.parent) != null && !(parent instanceof Container) && parent.parent != null)
        	{
        		current = parent;
        	}
        
            // Without a Container ancestor, the style's source is loaded as given; otherwise it is
            // resolved against the container.
            if (parent instanceof Container)
            {
                imgSrcPrefix = ((Container) parent).resolveUrl(imgSrcPrefix,current);
            }
            
            try{
                // A null result or a load failure keeps the previous image.
                Image img = Labels.loadImage(imgSrcPrefix, true);
                if (img != null){
                    this.image = img;
                } 
            }catch( IOException e){
                // keep the current image
            }
        
        }
    }
    
    /**
     * Changes the image of this element.
     *
     * @param image the new image
     */
    public final void setImage( Image image )
    {
        setImageAndBind(image, null);
    }

    /**
     * Changes the image of this element.
     *
     * @param image the new image
     * @param style the style to be applied to the image
     */
    public final void setImageAndBind( Image image, Attributes style )
    {
        if (style != null)
        {
            // The style is applied first, so any image it loads is then overwritten by the
            // argument, even a null one.
            applyStyle(style);
        }
        this.image = image;
        if (layoutValid)
        {
            // force a new layout
            this.layoutValid = false;
            repaint();
        }
    }

    public final void setLayout(int layout){
        this.layout = layout;
        // Only marks the element for a new layout; no repaint is requested here.
        this.layoutValid = false;
    }
}
