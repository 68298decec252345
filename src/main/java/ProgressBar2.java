/*
 * Moves the HUD panel 5 pixels from the top, and 5 pixels from the right edge in orientation 1 or
 * from the left edge in orientation 3; the position panel draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar2 extends GameHud
{

    public ProgressBar2(int width, int height)
    {

        super(width, height);

    }

    public final void updateLayout()
    {

        super.updateLayout();
        panelY = 5;
        if(Settings.getOrientation() == 1)
            panelX = screenWidth - 5;
        else
        if(Settings.getOrientation() == 3)
            panelX = 5;
        
    }

    public final void drawPositionPanel(Graphics g)
    {

    }
    
}
