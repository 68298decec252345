/*
 * Shows a header of wrapped text above up to three options, each drawn with one of two bullet
 * images: the chosen option gets the second bullet, the rest the first. Keys move a cursor through
 * the options and copy it into the choice, while a touch on an option sets cursor and choice
 * together. paint, contains and getHeight stack the header and the options top to bottom by
 * summing their heights.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceMenu extends Widget {
    public WrappedText header = null;
    /**
     * Index 1 marks the chosen option and index 0 the others; if either image fails to load, both
     * stay null.
     */
    public Image[] bulletImages = { null, null };
    /**
     * Three slots, so at most three addItem calls fit.
     */
    public ImageLabel[] items = null;
    public int itemCount = 0;
    public int chosenIndex = 0;
    /**
     * cursor is the highlighted option and chosenIndex the confirmed one; a confirm key or a touch
     * copies cursor into chosenIndex.
     */
    public int cursor = 0;

    public ChoiceMenu(Widget parent, int x, int y, int textWidth) {
        super(parent, x, y, 0, 0);
        this.enabled = true;
        setFocused(false);

        this.header = new WrappedText(this, 0, 0, textWidth, GameUtil.mainFont);
        this.items = new ImageLabel[3];

        this.width = this.header.getWidth();
        // With two or more options, the second one shows the chosen bullet before any input.
        this.chosenIndex = 1;

        try {
            this.bulletImages[0] = Image.createImage(ResourceArchive.open(GameUtil.overlayImagePaths[0]));
            this.bulletImages[1] = Image.createImage(ResourceArchive.open(GameUtil.overlayImagePaths[1]));

            this.bulletImages[0].getWidth();
        } catch (IOException e) {
            this.bulletImages[0] = null;
            this.bulletImages[1] = null;
        }
    }

    // Moves the cursor or confirms the choice; returns true when the key was consumed
    public final boolean handleKey(int keyCode) {
        if (!this.isActive()) {
            return false;
        }

        if (GameUtil.mapKey(keyCode) == -5
                || GameUtil.mapKey(keyCode) == -6
                || GameUtil.mapGameAction(keyCode) == 5
                || GameUtil.mapGameAction(keyCode) == 8) {
            this.chosenIndex = this.cursor;
            return true;
        } else if (GameUtil.mapGameAction(keyCode) == 1) {
            // Moving past the first option drops focus rather than wrapping, yet the key still
            // counts as consumed; the down branch below does the same past the last option.
            if (this.cursor - 1 < 0) {
                this.setFocused(false);
            } else {
                this.cursor--;
            }
            return true;
        } else if (GameUtil.mapGameAction(keyCode) == 6) {
            if (this.cursor + 1 >= this.itemCount) {
                this.setFocused(false);
            } else {
                this.cursor++;
            }
            return true;
        }
        return false;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        int currentY = offsetY;

        this.header.drawWrapped(g, offsetX + this.posX, currentY + this.getPosY(), this.parent.getWidth());
        currentY += this.header.getHeight();

        for (int i = 0; i < this.itemCount; i++) {
            // The cursor option is marked focused only while it draws and is cleared right after,
            // so no option keeps the highlight outside this loop.
            if (this.isActive() && i == this.cursor) {
                ((Widget) this.items[i]).focused = true;
            }

            int bulletIndex = (i == this.chosenIndex) ? 1 : 0;
            this.items[i].setImage(this.bulletImages[bulletIndex], 5, (byte) 2);
            this.items[i].drawWrapped(g, offsetX + this.posX, currentY + this.getPosY(), this.parent.getWidth());
            currentY += this.items[i].getHeight();

            ((Widget) this.items[i]).focused = false;
        }
    }

    public final void addItem(int textIndex) {
        this.items[this.itemCount] = new ImageLabel(this, 0, 0, textIndex, GameUtil.mainFont);
        this.items[this.itemCount].setAlign(this.align);
        this.itemCount++;
    }

    public final void setAlign(byte align) {
        this.align = align;
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].setAlign(this.align);
        }
    }

    public final int getWidth() {
        int width = this.header.getWrappedWidth(this.parent.getWidth());
        return width;
    }

    public final int getType() {
        return 1;
    }

    public final boolean contains(int x, int y) {
        int currentY = this.header.getHeight();
        // Hit-testing checks every item; it always returns false so the touch is not treated as
        // consumed.
        for (int i = 0; i < this.itemCount; i++) {
            // The y passed on is relative to each option's top: with posY 10, header height 20 and
            // options 15 high, a touch at y 50 is tested as 20 for option 0 and as 5 for option 1.
            if (this.items[i].contains(x, y - currentY - this.getPosY())) {
                this.cursor = i;
                this.chosenIndex = this.cursor;
            }
            currentY += this.items[i].getHeight();
        }
        return false;
    }

    /**
     * Direction 5 puts the cursor on the first option and 6 on the last; with no options, 6 leaves
     * the cursor at -1.
     */
    public final void setFocusAt(boolean focused, byte direction) {
        this.setFocused(focused);
        if (direction == 5) {
            this.cursor = 0;
        } else if (direction == 6) {
            this.cursor = this.itemCount - 1;
        }
    }

    public final void layout(int maxWidth) {
        this.header.layout(maxWidth);
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].layout(maxWidth);
        }
    }

    public final int getHeight() {
        int height = this.header.getHeight();
        for (int i = 0; i < this.itemCount; i++) {
            height += this.items[i].getHeight();
        }
        return height;
    }
}
