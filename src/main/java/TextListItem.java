/*
 * One-line selector that shows the chosen string from a fixed-size list under a header, centred in
 * its own width. Lines are appended with addLine up to the capacity given at construction and
 * cleared with clearItems; the selected index comes from the PagedMenu base.
 */
import javax.microedition.lcdui.Graphics;

public final class TextListItem extends PagedMenu
{
    public String lines[];

    public TextListItem(Widget parent, int capacity, int width, int headerTextId)
    {
        super(parent, capacity, headerTextId);
        lines = null;
        lines = new String[capacity];
        selected = 0;
    }

    public final void addLine(String line)
    {
        // itemCount is both the number of lines and the next free slot.
        lines[itemCount] = line;
        itemCount++;
    }

    public final void drawSelected(Graphics graphics, int offsetX, int offsetY)
    {
        // When active, a grey bar spans the full clip width, one font row plus one pixel high.
        if(isActive())
        {
            graphics.setColor(0x999999);
            graphics.fillRect(0, offsetY + getPosY() - 1, graphics.getClipWidth(), GameUtil.mainFont.rowHeight + 1);
        }
        // getWidth is the text width plus 10, so the centring here places the text 5 pixels in
        // from posX.
        GameUtil.mainFont.drawString(graphics, lines[selected], offsetX + posX + (getWidth() - GameUtil.mainFont.measureString(lines[selected])) / 2, offsetY + getPosY());
    }

    public final int getHeight()
    {
        // Height is the header plus one text row plus 3 pixels.
        return super.header.getHeight() + GameUtil.mainFont.rowHeight + 3;
    }

    public final void setAlign(byte align)
    {
        this.align = align;
    }

    public final void layout(int maxWidth)
    {
        super.header.layout(maxWidth);
    }

    public final int getWidth()
    {
        return GameUtil.mainFont.measureString(lines[selected]) + 10;
    }

    public final void clearItems()
    {
        // Only the used slots are nulled, then the count resets so addLine starts again from slot
        // 0.
        for(int i = 0; i < itemCount; i++)
            lines[i] = null;

        itemCount = 0;
    }

    public final String getLine(int index)
    {
        return lines[index];
    }
}
