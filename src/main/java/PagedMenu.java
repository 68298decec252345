/*
 * Shows a wrapped header with one chosen entry beneath it, centred between "<" and ">". Entries go
 * in order into a fixed-size array, and selected indexes them. While the widget is active, left
 * and right move selected, with the wrap flag choosing between stopping at the ends and cycling
 * round. Up or down drops the focus.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A "< value >" selector under a wrapped header: left and right step through the entries, up and
 * down hand the focus back to the menu.
 */
public class PagedMenu extends Widget {
    public WrappedText header = null;
    public WrappedText[] items = null;
    public int itemCount = 0;
    public int selected = 0;
    public boolean wrap = false;

    public PagedMenu(Widget parent, int capacity, int headerTextId) {
        super(parent, 0, 0, 0, 0);
        // It is enabled but unfocused at first, and handleKey reacts only while isActive holds.
        this.enabled = true;
        setFocused(false);
        this.header = new WrappedText(this, 0, 0, headerTextId, GameUtil.mainFont);
        this.items = new WrappedText[capacity];
    }

    public final void addItem(int textId) {
        // Callers must add at most capacity entries, because the array is never grown.
        this.items[this.itemCount] = new WrappedText(this, 0, 0, textId, GameUtil.mainFont);
        this.itemCount++;
    }

    public final WrappedText getItem(int index) {
        return this.items[index];
    }

    public void clearItems() {
        // The old entries stay in the array and are overwritten by the next addItem calls.
        this.itemCount = 0;
        this.selected = 0;
    }

    public boolean handleKey(int keyCode) {
        if (!this.isActive()) {
            return false;
        }
        int action = GameUtil.mapGameAction(keyCode);
        if (action == 2 || action == 5) {
            // With three entries and wrap off, right from 2 gives 3, which is held back to 2. With
            // wrap on, it becomes 0.
            int next = this.selected + (action == 2 ? -1 : 1);
            if (next < 0) {
                next = this.wrap ? this.itemCount - 1 : 0;
            } else if (next >= this.itemCount) {
                next = this.wrap ? 0 : this.itemCount - 1;
            }
            this.selected = next;
            return true;
        }
        if (action == 1 || action == 6) {
            this.setFocused(false);
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        this.header.drawWrapped(g, offsetX + this.posX, offsetY + this.getPosY(), this.parent.getWidth());
        this.drawSelected(g, offsetX, offsetY + this.header.getHeight());
    }

    public void drawSelected(Graphics g, int x, int y) {
        if (this.isActive()) {
            g.setColor(0x999999);
            // When active, the highlight spans the clip width, from one pixel above the row, for
            // rowHeight + 1 pixels.
            g.fillRect(0, y + this.getPosY() - 1, g.getClipWidth(), GameUtil.mainFont.rowHeight + 1);
        }
        ImageFont font = GameUtil.mainFont;
        byte[] text = GameUtil.getGlyph(this.items[this.selected].textId);
        int textX = x + this.posX + (this.getWidth() - font.measureBytes(text)) / 2;
        font.drawBytes(g, text, textX, y + this.getPosY());
        // Each arrow sits one space outside the centred entry text.
        font.drawString(g, "<", textX - font.measureString("< "), y + this.getPosY());
        font.drawString(g, ">", textX + font.measureBytes(text) + font.measureString(" "), y + this.getPosY());
    }

    public int getHeight() {
        // The height is the header, plus one text row, plus a three-pixel gap.
        return this.header.getHeight() + GameUtil.mainFont.rowHeight + 3;
    }

    public int getWidth() {
        return this.parent.getWidth();
    }

    public void setAlign(byte align) {
        this.align = align;
    }

    public void layout(int maxWidth) {
        this.header.layout(maxWidth);
    }

    public int getType() {
        return 1;
    }
}
