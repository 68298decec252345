/*
 * Draws a non-interactive row made of an optional text label followed by up to filled small
 * coloured boxes. The label ends 10 pixels right of the clip's centre, and the boxes start just
 * past that point.
 */
import javax.microedition.lcdui.Graphics;

public class LifeIndicator extends Widget {
    public WrappedText indicator = null;
    public int filled = 0;
    public int maximum = 0;

    public LifeIndicator(Widget parent, int text) {
        super(parent, 0, 0, 0, 0);
        enabled = false;
        setFocused(false);
        // A text value of 0 or more is a text id for the label; a negative value means no label,
        // and its magnitude becomes the width.
        if (text >= 0) {
            indicator = new WrappedText(this, 0, 0, text, GameUtil.mainFont);
            width = indicator.getWidth();
        } else {
            width = -text;
        }
        maximum = 5;
    }

    public final int getType() {
        return -1;
    }

    /**
     * Consumes no keys, so the caller goes on to handle each one.
     */
    public final boolean handleKey(int key) {
        return false;
    }

    public void paint(Graphics g, int scrollX, int scrollY) {
        if (indicator != null) {
            // Right-aligns the label so it ends 10 pixels right of the clip centre.
            int x = g.getClipWidth() / 2 + 10 - indicator.getWidth();
            indicator.drawWrapped(g, x, scrollY + getPosY(), parent.getWidth());
        }

        // one box per filled step, fading from yellow to red
        for (int i = 1; i <= filled; i++) {
            // Green falls as i grows: box 1 gets 255,213,0 and box 5 gets 255,42,0. Each box is a
            // 5x5 fill with a half-intensity outline, spaced 8 pixels apart.
            g.setColor(255, (6 - i) * 256 / 6, 0);
            g.fillRect(10 + g.getClipWidth() / 2 + i * 8, scrollY + getPosY() + 1, 5, 5);
            g.setColor(127, (6 - i) * 128 / 6, 0);
            g.drawRect(10 + g.getClipWidth() / 2 + i * 8, scrollY + getPosY() + 1, 5, 5);
        }
    }

    public final int getWidth() {
        return 200;
    }

    public final int getHeight() {
        // Built with a negative text there is no label: the row is as high as its boxes.
        return indicator != null ? indicator.getHeight() : 7;
    }

    public final void layout(int maxWidth) {
        if (indicator != null)
            indicator.layout(maxWidth);
    }
}
