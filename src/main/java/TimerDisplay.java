/*
 * HUD variant that draws the elapsed clock, the target clock in mode 2, and either a seconds
 * countdown or "LOST" when the remaining time reaches zero. Positions depend on
 * Settings.getOrientation, with separate layouts for orientations 0, 1 and 3. updateLayout moves
 * the indicator to the gauge position after the base layout has run.
 */
import javax.microedition.lcdui.Graphics;

public final class TimerDisplay extends GameHud
{

    public TimerDisplay(int w, int h)
    {
        super(w, h);
    }

    public final void updateLayout()
    {
        super.updateLayout();
        // panelY is taken from indicatorY before indicatorY is overwritten with gaugeY; reversing
        // these lines would tie the panel to the gauge position.
        panelY = indicatorY + 2;
        indicatorX = gaugeX;
        indicatorY = gaugeY;
    }

    public final void drawRankIcon(Graphics graphics)
    {
        if(Settings.getOrientation() == 0)
        {
            GameUtil.digitFont.drawClock(graphics, currentValue, panelX + 7, panelY + 5);
            if(Settings.mode == 2)
                GameUtil.digitFontAlt.drawClock(graphics, displayValue, panelX + 7, panelY + 15);
            // Remaining time is the target minus the elapsed value, in the same milliseconds used
            // by the clock fonts.
            int remaining = displayValue - currentValue;
            if(remaining <= 0)
            {
                String s = "LOST";
                GameUtil.largeRedFont.drawString(graphics, s, (graphics.getClipWidth() - GameUtil.largeRedFont.measureString(s)) / 2, 3);
                return;
            }
            // The countdown adds one after integer division: 2500 ms shows 3, 999 ms shows 1, and
            // exactly 2000 ms shows 3.
            int seconds = remaining / 1000;
            seconds++;
            GameUtil.countdownFont.drawInt(graphics, seconds, (screenWidth - GameUtil.countdownFont.measureNumber(seconds)) / 2, 3);
        } else
        if(Settings.getOrientation() == 1)
        {
            GameUtil.digitFont.drawClock(graphics, currentValue, panelX + 5, panelY + 7);
            if(Settings.mode == 2)
                GameUtil.digitFontAlt.drawClock(graphics, displayValue, panelX + 15, panelY + 7);
            int remaining = displayValue - currentValue;
            if(remaining <= 0)
            {
                String s = "LOST";
                // In this orientation the text sits 3 pixels from the right edge, and its measured
                // length centres it along the clip height.
                GameUtil.largeRedFont.drawString(graphics, s, graphics.getClipWidth() - 3, (graphics.getClipHeight() - GameUtil.largeRedFont.measureString(s)) / 2);
                return;
            }
            int seconds = remaining / 1000;
            seconds++;
            GameUtil.countdownFont.drawInt(graphics, seconds, graphics.getClipWidth() - 3, (graphics.getClipHeight() - GameUtil.countdownFont.measureNumber(seconds)) / 2);
        } else
        if(Settings.getOrientation() == 3)
        {
            GameUtil.digitFont.drawClock(graphics, currentValue, panelX - 20, panelY - 10);
            if(Settings.mode == 2)
                GameUtil.digitFontAlt.drawClock(graphics, displayValue, panelX - 10, panelY - 10);
            int remaining = displayValue - currentValue;
            if(remaining > 0)
            {
                int seconds = remaining / 1000;
                seconds++;
                // The vertical position is mirrored from the bottom: clip height minus half the
                // free space, with text 3 pixels from the left edge.
                GameUtil.countdownFont.drawInt(graphics, seconds, 3, graphics.getClipHeight() - (graphics.getClipHeight() - GameUtil.countdownFont.measureNumber(seconds)) / 2);
                return;
            }
            String s = "LOST";
            GameUtil.largeRedFont.drawString(graphics, s, 3, graphics.getClipHeight() - (graphics.getClipHeight() - GameUtil.largeRedFont.measureString(s)) / 2);
        }
    }

    public final void drawLapCounter(Graphics graphics)
    {
    }
}
