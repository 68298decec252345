/*
 * Draws a scrollable list as a framed panel and shrinks the panel when there are too few items to
 * fill its rows. paint lays down a filled body, one-pixel edges and four corners cut from a single
 * image, then the list contents when flagged. paintScrollbar adds top and bottom markers from a
 * second image when rows are hidden above or below. handleKey forwards keys to the list only when
 * it can scroll, and setFlagged resets the scroll each time it is called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends ListView {
    // Scrollable list board framed with corner decorations.
    private Image capImage = null;
    private Image rimImage = null;
    private boolean flagged = false;

    public Board(int w, int h) {
        this(w, h, GameUtil.blackFont);
    }

    private Board(int w, int h, ImageFont font) {
        super(null, 0, 0, w, h, font);

        try {
            this.capImage = Image.createImage(ResourceArchive.open("/images/c.png"));
            this.rimImage = Image.createImage(ResourceArchive.open("/images/r.png"));
        } catch (IOException e) {
            // images stay null
        }
        this.columnMode = 1;
    }

    /**
     * Padding is set to zero before every layout pass, so the superclass always lays out with no
     * padding.
     */
    public final void recalcLayout() {
        this.padding = 0;
        super.recalcLayout();
    }

    /**
     * Subtracts the unused rows from the full height. Example: 5 visible rows, 3 items, rowHeight
     * 12 and height 100 leave 24 pixels unused, so this returns 76; with more items than rows the
     * shortfall is clamped to 0.
     */
    public final int getHeight() {
        int height = (super.visibleRows - this.getItemCount()) * this.font.rowHeight;
        if (height < 0) {
            height = 0;
        }
        return this.height - height;
    }

    public final void paint(Graphics g, int x, int y) {
        // Moves the drawing down by the unused space, so a shortened panel sits at the bottom of
        // its area.
        y += this.height - this.getHeight();
        g.setColor(15921906);
        // Two overlapping rectangles, each inset by half a corner image on one axis, fill the body
        // and leave the four corners for the corner image.
        g.fillRect(x + this.capImage.getWidth() / 2, y, this.width - this.capImage.getWidth(), this.getHeight());
        g.fillRect(x, y + this.capImage.getHeight() / 2, this.width, this.getHeight() - this.capImage.getHeight());
        g.setColor(5000268);
        g.fillRect(x + this.capImage.getWidth() / 2, y, this.getWidth() - this.capImage.getWidth(), 1);
        g.fillRect(x + this.capImage.getWidth() / 2, y + this.getHeight() - 1, this.getWidth() - this.capImage.getWidth(), 1);
        g.fillRect(x, y + this.capImage.getHeight() / 2, 1, this.getHeight() - this.capImage.getHeight());
        g.fillRect(x + this.getWidth() - 1, y + this.capImage.getHeight() / 2, 1, this.getHeight() - this.capImage.getHeight());
        // Each corner clips to one quadrant of capImage and places the whole image so that only
        // the matching quadrant shows; anchor 20 is TOP|LEFT.
        g.setClip(x, y, this.capImage.getWidth() / 2, this.capImage.getHeight() / 2);
        g.drawImage(this.capImage, x, y, 20);
        int cx = x + this.getWidth() - this.capImage.getWidth() / 2;
        g.setClip(cx, y, this.capImage.getWidth() / 2, this.capImage.getHeight() / 2);
        g.drawImage(this.capImage, x + this.getWidth() - this.capImage.getWidth(), y, 20);
        cx = y + this.getHeight() - this.capImage.getHeight() / 2;
        g.setClip(x, cx, this.capImage.getWidth() / 2, this.capImage.getHeight() / 2);
        g.drawImage(this.capImage, x, y + this.getHeight() - this.capImage.getHeight(), 20);
        cx = x + this.getWidth() - this.capImage.getWidth() / 2;
        g.setClip(cx, cx = y + this.getHeight() - this.capImage.getHeight() / 2, this.capImage.getWidth() / 2, this.capImage.getHeight() / 2);
        g.drawImage(this.capImage, x + this.getWidth() - this.capImage.getWidth(), y + this.getHeight() - this.capImage.getHeight(), 20);
        // The clip is reset to the full view because the corner drawing left it on the last
        // quadrant.
        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        if (this.flagged) {
            // List contents are inset by 6 and 5 pixels inside the frame.
            super.paint(g, x + 6, y + 5);
        }

        g.setColor(15921906);
        // A 5-pixel strip at the right edge, between the corners, is repainted with the fill
        // colour over any list content there.
        g.fillRect(x + this.getWidth() - 6, y + this.capImage.getHeight() / 2, 5, this.getHeight() - this.capImage.getHeight());
    }

    public final void paintScrollbar(Graphics g, int x, int y) {
        // The top marker shows once the list has scrolled; its 3-pixel clip shows only a thin band
        // of rimImage.
        if (super.scrollIndex > 0) {
            g.setClip(x - 5, y - 3 + 2, this.getWidth(), 3);
            g.drawImage(this.rimImage, x + (this.getWidth() - this.rimImage.getWidth()) / 2 - 5, y - 3 + 2, 20);
        }

        // The bottom marker shows while rows remain below the visible window.
        if (this.getItemCount() > 1 && super.scrollIndex + super.visibleRows < this.getItemCount()) {
            g.setClip(x - 5, y + this.getHeight() - 3 - 7 - 2, this.getWidth(), 3);
            g.drawImage(this.rimImage, x + (this.getWidth() - this.rimImage.getWidth()) / 2 - 5, y - 5 + this.getHeight() - 7 - 2, 20);
        }

        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
    }

    public final void setModel(PagedText model) {
        super.setModel(model);
    }

    public final void scrollDown() {
        // Stops when the last item is visible: with 10 items and 4 rows, scrollIndex stops at 6.
        if (super.scrollIndex + super.visibleRows < this.getItemCount()) {
            ++super.scrollIndex;
        }
    }

    public final boolean handleKey(int key) {
        // Returns false when every item fits or there are no rows, so the caller sees the key as
        // unhandled.
        return this.getItemCount() > super.visibleRows && super.visibleRows > 0 ? super.handleKey(key) : false;
    }

    public final void setFlagged(boolean f) {
        this.flagged = f;
        this.resetScroll();
    }
}
