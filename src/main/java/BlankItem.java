import javax.microedition.lcdui.Graphics;

/**
 * An empty, disabled menu row of a fixed height, used as a gap between items.
 */
public final class BlankItem extends Widget {
    /**
     * No parent and zero width; only the height counts, as a gap between rows.
     */
    public BlankItem(int height) {
        super(null, 0, 0, 0, height);
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
    }

    /**
     * Never consumes a key, so the key is left to the enclosing menu.
     */
    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final int getType() {
        return -1;
    }
}
