/*
 * Serves as the base for the UI elements: a box with position, size, alignment and a parent. Focus
 * is only granted while enabled, and isActive needs both, which subclasses check before reacting
 * to keys.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int posX = 0;
    public int posY = 0;
    public int width = 0;
    public int height = 0;
    public byte align = 0;
    public boolean enabled = false;
    public boolean focused = false;
    public Widget parent = null;

    public Widget(Widget parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
    }

    public abstract void paint(Graphics g, int offsetX, int offsetY);

    public abstract boolean handleKey(int keyCode);

    public void layout(int maxWidth) {
    }

    public int getPosY() {
        return this.posY;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public final boolean isActive() {
        return this.enabled && this.focused;
    }

    /**
     * Asking for focus while disabled leaves focused false.
     */
    public void setFocused(boolean focused) {
        this.focused = this.enabled && focused;
    }

    public void setFocusAt(boolean focused, byte direction) {
        this.setFocused(focused);
    }

    public void setAlign(byte align) {
        this.align = align;
    }

    /**
     * Example: inside a parent 176 wide, a widget 100 wide is placed at 38 when centered and at 76
     * when right-aligned.
     */
    public final void layoutAlign() {
        // Without a parent the alignment is forced to 0, so the parent is never read below.
        if (this.parent == null) {
            this.setAlign((byte) 0);
        }

        if (this.align == 0) {
            this.posX = 0;
        } else if (this.align == 1) {
            this.posX = (this.parent.getWidth() - this.getWidth()) / 2;
        } else if (this.align == 2) {
            this.posX = this.parent.getWidth() - this.getWidth();
        }
    }

    public abstract int getType();

    public void animate(float dt) {
    }

    /**
     * Bounds are half-open: posX itself hits, posX + width does not.
     */
    public boolean contains(int x, int y) {
        if (x >= this.posX && y >= this.getPosY() && x < this.posX + this.getWidth()
                && y < this.getPosY() + this.getHeight()) {
            return true;
        }
        return false;
    }
}
