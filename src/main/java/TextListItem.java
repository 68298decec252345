import javax.microedition.lcdui.Graphics;

/**
 * Menu item that shows only the selected line, centred, with the width fitted to that line.
 */
public final class TextListItem extends PagedMenu
{
    public String lines[];

    public TextListItem(Widget widget, int i, int j, int k)
    {
        super(widget, i, k);
        lines = null;
        lines = new String[i];
        selected = 0;
    }

    public final void addLine(String s)
    {
        // No bound check: adding more lines than the constructor's size throws.
        lines[itemCount] = s;
        itemCount++;
    }

    public final void drawSelected(Graphics graphics, int i, int j)
    {
        if(isActive())
        {
            graphics.setColor(0x999999);
            graphics.fillRect(0, j + getPosY() - 1, graphics.getClipWidth(), GameUtil.mainFont.rowHeight + 1);
        }
        GameUtil.mainFont.drawString(graphics, lines[selected], i + posX + (getWidth2() - GameUtil.mainFont.measureString(lines[selected])) / 2, j + getPosY());
    }

    public final int getHeight()
    {
        return super.header.getHeight() + GameUtil.mainFont.rowHeight + 3;
    }

    public final void setAlign(byte byte0)
    {
        ((Widget)this).align = byte0;
    }

    public final void layout(int maxWidth)
    {
        super.header.layout(maxWidth);
    }

    public final int getWidth2()
    {
        // Ten pixels of padding are added to the selected line's text width.
        return GameUtil.mainFont.measureString(lines[selected]) + 10;
    }

    public final void clearItems()
    {
        for(int i = 0; i < itemCount; i++)
            lines[i] = null;

        itemCount = 0;
    }

    public final String getLine(int i)
    {
        return lines[i];
    }
}
