/*
 * A wrapped text label with an optional image beside the text. getWidth wraps the text in the
 * parent's width less the image and gap, then adds them back. drawWrapped draws the text in the
 * narrowed space, then the image vertically centered on the label at its left or right end.
 * setImage must be called before drawWrapped, which reads the image's size without a null check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLabel extends WrappedText {

    public Image image;
    public int imageGap;
    public byte imageAlign;

    public final void setImage(Image image, int gap, byte align) {

        this.image = image;
        imageGap = gap;
        imageAlign = align;
        
    }

    public final int getWidth() {
        
        // Example: with parent width 100, an image 16 wide and a gap of 4, the text wraps in 80
        // and 20 is added to its wrapped width.
        if(image == null)
            return getWrappedWidth(parent.getWidth());
        else
            return getWrappedWidth(parent.getWidth() - (imageGap + image.getWidth())) + imageGap + image.getWidth();
        
    }

    public final void drawWrapped(Graphics g, int xOffset, int yOffset, int height) {
        
        layoutAlign();
        
        // align 0 puts the image before the text, any other value after it
        if(imageAlign == 0)
        {
            super.drawWrapped(g, xOffset + image.getWidth() + imageGap, yOffset, height - (image.getWidth() + imageGap));
            // Orientations 1 and 3 swap the axes, measuring from viewWidth or from the clip
            // height, and other orientations draw no image; anchors 20, 24 and 36 are TOP|LEFT,
            // TOP|RIGHT and BOTTOM|LEFT.
            if(Settings.getOrientation() == 0)
                g.drawImage(image, xOffset + posX, yOffset + getPosY() + (getHeight() - image.getHeight()) / 2 - 1, 20);
            else
            if(Settings.getOrientation() == 1)
                g.drawImage(image, GameUtil.viewWidth - (yOffset + getPosY() + (getHeight() - image.getHeight()) / 2 - 1), xOffset + posX, 24);
            else
            if(Settings.getOrientation() == 3)
                g.drawImage(image, yOffset + getPosY() + (getHeight() - image.getHeight()) / 2 - 1, g.getClipHeight() - (xOffset + posX), 36);
        } else
        {
            // Here the text keeps its offset and the image goes at the label's right end, at
            // getWidth less the image's own width.
            super.drawWrapped(g, xOffset, yOffset, height - (image.getWidth() + imageGap));
            if(Settings.getOrientation() == 0)
                g.drawImage(image, xOffset + posX + getWidth() - image.getWidth(), yOffset + getPosY() + (getHeight() - image.getHeight()) / 2 - 1, 20);
            else
            if(Settings.getOrientation() == 1)
                g.drawImage(image, GameUtil.viewWidth - (yOffset + getPosY() + (getHeight() - image.getHeight()) / 2 - 1), xOffset + posX + getWidth() - image.getWidth(), 24);
            else
            if(Settings.getOrientation() == 3)
                g.drawImage(image, yOffset + getPosY() + (getHeight() - image.getHeight()) / 2 - 1, g.getClipHeight() - (xOffset + posX + getWidth() - image.getWidth()), 36);
        }
    }

    public final boolean contains(int x, int y) {
        
        // Only the vertical range is tested; x is ignored.
        return y >= getPosY() && y < getPosY() + getHeight();
        
    }

    public ImageLabel(Widget container, int xOffset, int yOffset, int textId, ImageFont font)
    {
        super(container, xOffset, yOffset, textId, font);
        image = null;
        imageGap = 0;
        imageAlign = 0;
    }
    
}
