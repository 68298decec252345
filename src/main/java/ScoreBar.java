/*
 * A HUD that places its panel by orientation and draws currentValue with digitFont, plus
 * displayValue in digitFontAlt when Settings.mode is 2. The lap counter and message text draw
 * nothing. drawExtras shows sequence in a corner: positive values in inFont, negative ones as
 * their absolute value in redInFont, and zero not at all. Orientations other than 0, 1 and 3 keep
 * the base layout and draw no values.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreBar extends GameHud
{

    public ScoreBar(int width, int height) {

        super(width, height);
    
    }

    public final void updateLayout() {

        super.updateLayout();
        if(Settings.getOrientation() == 0)
        {
            panelX = 5;
            panelY = 30;
        } else
        if(Settings.getOrientation() == 1)
        {
            panelX = screenWidth - 30;
            panelY = 5;
        } else
        if(Settings.getOrientation() == 3)
        {
            panelX = 30;
            panelY = screenHeight - 5;
        }
        
    }

    public final void drawRankIcon(Graphics g) {

        // The second value sits 10 pixels past the first along the text's downward axis: along y
        // in orientation 0, toward smaller x in 1 and toward larger x in 3. Example: in
        // orientation 0 with the panel at (5, 30), the values are drawn at (12, 35) and (12, 45).
        if(Settings.getOrientation() == 0)
        {
            GameUtil.digitFont.drawInt(g, currentValue, panelX + 7, panelY + 5);
            if(Settings.mode == 2)
                GameUtil.digitFontAlt.drawInt(g, displayValue, panelX + 7, panelY + 15);
        } else
        if(Settings.getOrientation() == 1)
        {
            GameUtil.digitFont.drawInt(g, currentValue, panelX - 5, panelY + 7);
            if(Settings.mode == 2)
                GameUtil.digitFontAlt.drawInt(g, displayValue, panelX - 15, panelY + 7);
        } else
        if(Settings.getOrientation() == 3)
        {
            GameUtil.digitFont.drawInt(g, currentValue, panelX + 5, panelY - 7);
            if(Settings.mode == 2)
                GameUtil.digitFontAlt.drawInt(g, displayValue, panelX + 15, panelY - 7);
        }
        
    }

    public final void drawLapCounter(Graphics g) {

    }

    public final void drawMessageText(Graphics g) {
        
    }

    public final void drawExtras(Graphics g) {

        if(Settings.getOrientation() == 0)
        {

            // The number is right-aligned by its measured width, 10 pixels from the right edge;
            // the rotated cases measure that width along y instead.
            if(sequence > 0)
                GameUtil.inFont.drawInt(g, sequence, g.getClipWidth() - GameUtil.inFont.measureNumber(sequence) - 10, 10);
            else
            if(sequence < 0)
                GameUtil.redInFont.drawInt(g, -sequence, g.getClipWidth() - GameUtil.redInFont.measureNumber(-sequence) - 10, 10);

        } else
        if(Settings.getOrientation() == 1)
        {
            if(sequence > 0)
                GameUtil.inFont.drawInt(g, sequence, g.getClipWidth() - 10, g.getClipHeight() - GameUtil.inFont.measureNumber(sequence) - 10);
            else
            if(sequence < 0)
                GameUtil.redInFont.drawInt(g, -sequence, g.getClipWidth() - 10, g.getClipHeight() - GameUtil.redInFont.measureNumber(-sequence) - 10);
        } else
        if(Settings.getOrientation() == 3)
        {
            if(sequence > 0)
                GameUtil.inFont.drawInt(g, sequence, 10, 10 + GameUtil.inFont.measureNumber(sequence));
            else
            if(sequence < 0)
                GameUtil.redInFont.drawInt(g, -sequence, 10, 10 + GameUtil.redInFont.measureNumber(-sequence));
        }
    }
    
}
