import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A two-state option row that draws an unchecked or checked overlay image beside its label and
 * flips on select keys or a tap inside its row.
 */
public final class ToggleItem extends Widget {
    public Image[] images;
    public boolean checked;
    public ImageLabel renderer;

    public ToggleItem(final Widget widget, final int n, final int n2, final int n3, final int n4) {
        super(widget, n, n2, n3, 0);
        this.renderer = null;
        this.images = new Image[] { null, null };
        this.checked = false;
        enabled = true;
        this.setFocused(false);
        this.checked = false;
        this.renderer = new ImageLabel(this, 0, 0, n4, GameUtil.mainFont);
        // If either overlay fails to load both slots are cleared, so paint passes null to the
        // label and setScrollOffset would fail on images[0].
        try {
            this.images[0] = Image.createImage(ResourceArchive.open(GameUtil.overlayImagePaths[0]));
            this.images[1] = Image.createImage(ResourceArchive.open(GameUtil.overlayImagePaths[1]));
        }
        catch (IOException ex) {
            this.images[0] = null;
            this.images[1] = null;
        }
    }

    public final boolean handleKey(final int n) {
        if (!this.isActive()) {
            return false;
        }
        // Two raw key codes or two game actions all toggle the value; the same key is mapped up to
        // four times.
        if (GameUtil.mapKey(n) == -5 || GameUtil.mapKey(n) == -6 || GameUtil.mapGameAction(n) == 5 || GameUtil.mapGameAction(n) == 8) {
            this.checked = !this.checked;
            return true;
        }
        // These two game actions drop focus and report the key as handled, so the parent does not
        // act on it too.
        if (GameUtil.mapGameAction(n) == 1 || GameUtil.mapGameAction(n) == 6) {
            this.setFocused(false);
            return true;
        }
        return false;
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        if (this.isActive()) {
            this.renderer.focused = true;
        }
        // Index 0 is the unchecked image and 1 the checked one.
        final int n3 = this.checked ? 1 : 0;
        this.renderer.setAlign(super.align);
        this.renderer.setImage(this.images[n3], 5, (byte) 0);
        this.renderer.drawWrapped(graphics, n, n2 + this.getPosY(), super.parent.getWidth2());
        // The focus flag is only raised for this one draw, since the renderer is reset right
        // after.
        this.renderer.focused = false;
    }

    public final int getWidth2() {
        return super.parent.getWidth2();
    }

    public final void setScrollOffset(final int scrollOffset) {
        // The label text starts after the overlay plus a 4 pixel gap, so the scroll is shifted by
        // that width.
        this.renderer.setScrollOffset(scrollOffset - (this.images[0].getWidth() + 4));
    }

    public final int getHeight() {
        return this.renderer.getHeight();
    }

    public final int getType() {
        return 1;
    }

    /**
     * Only the vertical band is tested; any x inside the row toggles, and a hit also changes
     * state.
     */
    public final boolean contains(final int n, final int n2) {
        if (n2 >= this.getPosY() && n2 < this.getPosY() + this.getHeight()) {
            this.checked = !this.checked;
            return true;
        }
        return false;
    }
}
