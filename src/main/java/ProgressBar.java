import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends LifeIndicator
{
	public ProgressBar(Widget parent, int text)
	{
		super(parent, text);
	}

	public final void paint(Graphics g, int x, int y)
	{
		g.setColor(0);
		g.fillRect(0, y - 1, g.getClipWidth(), 3);
		g.setColor(16777215);
		// Fill width scales the clip width by filled over maximum; a maximum of zero throws on
		// division.
		g.fillRect(0, y, g.getClipWidth() * this.filled / this.maximum, 1);
	}
}
