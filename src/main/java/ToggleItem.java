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
    public ImageLabel label;

    public ToggleItem(final Widget widget, final int x, final int y, final int width, final int textId) {
        super(widget, x, y, width, 0);
        this.label = null;
        this.images = new Image[] { null, null };
        this.checked = false;
        enabled = true;
        this.setFocused(false);
        this.checked = false;
        this.label = new ImageLabel(this, 0, 0, textId, GameUtil.mainFont);
        // If either overlay fails to load both slots are cleared, so paint passes null to the
        // label and layout would fail on images[0].
        try {
            this.images[0] = Image.createImage(ResourceArchive.open(GameUtil.overlayImagePaths[0]));
            this.images[1] = Image.createImage(ResourceArchive.open(GameUtil.overlayImagePaths[1]));
        }
        catch (IOException ex) {
            this.images[0] = null;
            this.images[1] = null;
        }
    }

    public final boolean handleKey(final int keyCode) {
        if (!this.isActive()) {
            return false;
        }
        // Two raw key codes or two game actions all toggle the value; the same key is mapped up to
        // four times.
        if (GameUtil.mapKey(keyCode) == -5 || GameUtil.mapKey(keyCode) == -6 || GameUtil.mapGameAction(keyCode) == 5 || GameUtil.mapGameAction(keyCode) == 8) {
            this.checked = !this.checked;
            return true;
        }
        // These two game actions drop focus and report the key as handled, so the parent does not
        // act on it too.
        if (GameUtil.mapGameAction(keyCode) == 1 || GameUtil.mapGameAction(keyCode) == 6) {
            this.setFocused(false);
            return true;
        }
        return false;
    }

    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.isActive()) {
            this.label.focused = true;
        }
        // Index 0 is the unchecked image and 1 the checked one.
        final int imageIndex = this.checked ? 1 : 0;
        this.label.setAlign(super.align);
        this.label.setImage(this.images[imageIndex], 5, (byte) 0);
        this.label.drawWrapped(graphics, offsetX, offsetY + this.getPosY(), super.parent.getWidth());
        // The focus flag is only raised for this one draw, since the label is reset right
        // after.
        this.label.focused = false;
    }

    public final int getWidth() {
        return super.parent.getWidth();
    }

    public final void layout(final int maxWidth) {
        // The label text starts after the overlay plus a 4 pixel gap, so its width is reduced by
        // that much.
        this.label.layout(maxWidth - (this.images[0].getWidth() + 4));
    }

    public final int getHeight() {
        return this.label.getHeight();
    }

    public final int getType() {
        return 1;
    }

    /**
     * Only the vertical band is tested; any x inside the row toggles, and a hit also changes
     * state.
     */
    public final boolean contains(final int x, final int y) {
        if (y >= this.getPosY() && y < this.getPosY() + this.getHeight()) {
            this.checked = !this.checked;
            return true;
        }
        return false;
    }
}
