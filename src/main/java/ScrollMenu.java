/*
 * Draws a list of child widgets as a panel docked to the bottom of the screen, or to the matching
 * side when rotated, and takes at most two thirds of it. Slot 0 is the header and the selectable
 * entries follow. addItem stacks items and focuses the first enabled one, and layout measures
 * them. Each frame, paint lays out and draws the entries from slot 1, offset by the scroll
 * position and the slide animation, for orientations 0, 1 and 3. Key and pointer input move the
 * selection, and scrollToItem shifts scrollOffset so the selection stays in view.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollMenu extends Widget
{
    /**
     * Fixed capacity set by the constructor's count; addItem ignores items beyond it.
     */
    public Widget[] items;
    public int itemCount;
    /**
     * Running y for the next item added, starting at fontGap.
     */
    public int totalHeight;
    /**
     * Index of the focused item, or -1 when there is none.
     */
    public int selected;
    public boolean hasHeader;
    public int scrollOffset;
    /**
     * Two thirds of the screen's extent along the menu, recomputed in paint.
     */
    public int viewHeight;
    /**
     * Spacing between items, shared by every menu.
     */
    public static int gap;
    /**
     * Extra height that getHeight adds to the widget height.
     */
    private int padding;
    /**
     * Slide offset in pixels: 0 is fully shown and getHeight() is fully pushed out.
     */
    public float animOffset;
    public boolean animating;
    public int speed;
    public float viewFraction;

    public ScrollMenu(Widget parent, int x, int y, int width, int height, int count, boolean header)
    {
        super(parent, x, y, width, height);
        this.items = null;
        this.itemCount = 0;
        this.totalHeight = 0;
        this.selected = -1;
        this.hasHeader = false;
        this.scrollOffset = 0;
        this.viewHeight = 0;
        this.padding = 6;
        this.animOffset = 0.0f;
        this.animating = false;
        this.speed = 700;
        this.viewFraction = 0.6666667f;
        this.items = new Widget[count];
        this.itemCount = 0;
        this.totalHeight = GameUtil.fontGap;
        this.hasHeader = header;
        this.viewHeight = height;
        this.setAlign((byte)1);
    }

    public void syncAnim()
    {
        // Puts the menu fully out of view at once.
        this.animOffset = (float)this.getHeight();
    }

    public boolean isScrolledToEnd()
    {
        // True once the slide-out has reached the padded height.
        if (this.animOffset >= (float)this.getHeight())
        {
            return true;
        }
        return false;
    }

    public final boolean isAtStart()
    {
        // An exact 0 is reachable because animate clamps to it.
        if (this.animOffset == 0.0f)
        {
            return true;
        }
        return false;
    }

    public void startAnim()
    {
        this.animating = true;
    }

    /**
     * Advances the slide animation by dt time units at speed pixels per unit. While animating,
     * the offset grows until it reaches the padded height and then stops. Otherwise it shrinks
     * back toward 0 and is clamped there, never below. With speed 700 and dt = 0.02, each call
     * moves 14 pixels.
     */
    public void animate(final float dt)
    {
        if (this.animating)
        {
            this.animOffset += dt * this.speed;
            if (this.animOffset >= (float)this.getHeight())
            {
                this.animating = false;
            }
        }
        else if (this.animOffset > 0.0f)
        {
            this.animOffset -= dt * this.speed;
            if (this.animOffset < 0.0f)
            {
                this.animOffset = 0.0f;
            }
        }
    }

    public final int getHeight()
    {
        return super.getHeight() + this.padding;
    }

    /**
     * x is the x origin and y the y origin. y is reused below as the header bar height. animOffset
     * is added to the vertical position, so a positive offset pushes the menu down out of view.
     * The caller's clip is saved here and restored at the end, except for orientations other than
     * 0, 1 and 3, which draw nothing and return early.
     */
    public void paint(final Graphics graphics, int x, int y)
    {
        final int menuY = y + (int)this.animOffset;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // even orientations are upright, odd ones are rotated by 90 degrees
        this.width = (Settings.getOrientation() % 2 == 0 ? clipWidth : (clipHeight - 0));
        // this.width spans the screen across the menu and the local width runs along it. For
        // orientation 0 with a 240 x 320 clip, the menu is 240 wide and viewHeight is 213.
        final int width = Settings.getOrientation() % 2 == 0 ? clipHeight : clipWidth;
        this.viewHeight = (int)(width * this.viewFraction);
        // A menu taller than the view is cut to fit: a padded height of 220 becomes a height of
        // 207, so getHeight returns 213.
        if (this.getHeight() > this.viewHeight)
        {
            this.height = this.viewHeight - this.padding;
        }
        // posY docks the menu's end to the screen's end; with a header it moves down by the header
        // height y.
        this.posY = (Settings.getOrientation() % 2 == 0 ? clipHeight : clipWidth) - this.getHeight();
        y = GameUtil.mainFont.rowHeight + 6;
        if (this.hasHeader)
        {
            this.posY += y;
        }
        if (Settings.getOrientation() == 0)
        {
            graphics.setClip(this.posX + x, this.posY + menuY - y, this.getWidth(), this.getHeight() + y);
            graphics.setColor(5592405);
            GameUtil.drawGradient(graphics, this.posX + x, this.posY + menuY, this.getWidth(), this.getHeight(), 5592405, 8947848, true);
            if (this.hasHeader)
            {
                graphics.setColor(10223616);
                GameUtil.drawGradient(graphics, this.posX + x, this.posY + menuY - y, this.getWidth(), y, 10223616, 13565952, true);
                this.items[0].setAlign((byte)2);
                this.items[0].posY = 0;
                this.items[0].layoutAlign();
                this.items[0].paint(graphics, this.posX - 3 + x, this.posY + menuY - y + 3);
                graphics.setColor(4653056);
                graphics.drawLine(this.posX + x, this.posY + menuY - y, this.posX + x + this.getWidth() - 1, this.posY + menuY - y);
                graphics.drawLine(this.posX + x, this.posY + menuY, this.posX + x + this.getWidth() - 1, this.posY + menuY);
            }
            // Entries are clipped to the body, inset by 4 + fontGap at both ends and by padding at
            // the bottom.
            graphics.setClip(this.posX + x, this.posY + menuY + 4 + GameUtil.fontGap, this.getWidth(), this.getHeight() - 2 * (4 + GameUtil.fontGap) - this.padding);
            int posY = GameUtil.fontGap;
            // Entries start at slot 1 because slot 0 is the header, drawn only when hasHeader.
            // Each entry is stacked gap pixels below the last and drawn from getPosY, so
            // scrollOffset moves them all.
            for (int i = 1; i < this.itemCount; ++i)
            {
                this.items[i].posY = posY;
                posY += this.items[i].getHeight() + ScrollMenu.gap;
                this.items[i].layoutAlign();
                this.items[i].paint(graphics, x + this.posX, this.getPosY() + menuY);
            }
        }
        else if (Settings.getOrientation() == 3)
        {
            // Orientation 3 swaps x and y for every shape and draws the gradients horizontally.
            graphics.setClip(this.posY + menuY - y, this.posX + x, this.getHeight() + y, this.getWidth());
            graphics.setColor(5592405);
            GameUtil.drawGradient(graphics, this.posY + menuY, this.posX + x, this.getHeight(), this.getWidth(), 5592405, 8947848, false);
            if (this.hasHeader)
            {
                graphics.setColor(10223616);
                GameUtil.drawGradient(graphics, this.posY + menuY - y, this.posX + x, y, this.getWidth(), 10223616, 13565952, false);
                this.items[0].setAlign((byte)2);
                this.items[0].posY = 0;
                this.items[0].layoutAlign();
                this.items[0].paint(graphics, this.posX - 3 + x, this.posY + menuY - y + 3);
                graphics.setColor(4653056);
                graphics.drawLine(this.posY + menuY - y, this.posX + x, this.posY + menuY - y, this.posX + x + this.getWidth() - 1);
                graphics.drawLine(this.posY + menuY, this.posX + x, this.posY + menuY, this.posX + x + this.getWidth() - 1);
            }
            graphics.setClip(this.posY + menuY + 4 + GameUtil.fontGap, this.posX + x, this.getHeight() - 2 * (4 + GameUtil.fontGap), this.getWidth());
            int posY2 = GameUtil.fontGap;
            for (int j = 1; j < this.itemCount; ++j)
            {
                this.items[j].posY = posY2;
                posY2 += this.items[j].getHeight() + ScrollMenu.gap;
                this.items[j].layoutAlign();
                this.items[j].paint(graphics, x + this.posX, this.getPosY() + menuY);
            }
        }
        else if (Settings.getOrientation() == 1)
        {
            // Orientation 1 also swaps x and y but measures from the clip's right edge, so the
            // gradient colours are reversed.
            graphics.setClip(clipWidth - (this.posY + menuY - y) - this.getHeight() - y, this.posX + x, this.getHeight() + y, this.getWidth());
            graphics.setColor(5592405);
            GameUtil.drawGradient(graphics, clipWidth - (this.posY + menuY) - this.getHeight(), this.posX + x, this.getHeight(), this.getWidth(), 8947848, 5592405, false);
            if (this.hasHeader)
            {
                graphics.setColor(10223616);
                GameUtil.drawGradient(graphics, clipWidth - (this.posY + menuY - y) - y, this.posX + x, y, this.getWidth(), 13565952, 10223616, false);
                this.items[0].setAlign((byte)2);
                this.items[0].posY = 0;
                this.items[0].layoutAlign();
                this.items[0].paint(graphics, this.posX - 3 + x, this.posY + menuY - y + 3);
                graphics.setColor(4653056);
                graphics.drawLine(clipWidth - (this.posY + menuY - y), this.posX + x, clipWidth - (this.posY + menuY - y), this.posX + x + this.getWidth() - 1);
                graphics.drawLine(clipWidth - (this.posY + menuY), this.posX + x, clipWidth - (this.posY + menuY), this.posX + x + this.getWidth() - 1);
            }
            graphics.setClip(clipWidth - (this.posY + menuY + 4 + GameUtil.fontGap) - this.getHeight() + 2 * (4 + GameUtil.fontGap), this.posX + x, this.getHeight() - 2 * (4 + GameUtil.fontGap), this.getWidth());
            int posY3 = GameUtil.fontGap;
            for (int k = 1; k < this.itemCount; ++k)
            {
                this.items[k].posY = posY3;
                posY3 += this.items[k].getHeight() + ScrollMenu.gap;
                this.items[k].layoutAlign();
                this.items[k].paint(graphics, x + this.posX, this.getPosY() + menuY);
            }
        }
        else
        {
            return;
        }
        // Restores the caller's clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void selectPrevious()
    {
        for (int i = 0; i < this.itemCount; ++i)
        {
            // Walks backwards with wrap-around, picks the first enabled item and checks the
            // current one last. With 5 items and selected 0 it tries 4 first; an empty menu leaves
            // the selection unchanged.
            final int index = (this.itemCount + this.selected - 1 - i) % this.itemCount;
            if (this.items[index].enabled)
            {
                this.selected = index;
                this.items[index].setFocusAt(true, (byte)6);
                this.scrollToItem(index);
                break;
            }
        }
    }

    public void selectNext()
    {
        for (int i = 0; i < this.itemCount; ++i)
        {
            // The same scan forwards: with 5 items and selected 4 it tries 0 first.
            final int index = (this.selected + 1 + i) % this.itemCount;
            if (this.items[index].enabled)
            {
                this.selected = index;
                this.items[index].setFocusAt(true, (byte)5);
                this.scrollToItem(index);
                break;
            }
        }
    }

    /**
     * Adjusts scrollOffset so item index lies between the top margin and the bottom margin. The
     * bottom margin is fontGap + 6 + padding + 10 above the view's end. An item that is already inside
     * leaves the offset untouched.
     */
    public final void scrollToItem(final int index)
    {
        // top is the item's on-screen y, including the current scroll.
        final int top = this.getPosY() + this.items[index].getPosY();
        if (top + this.items[index].getHeight() > this.posY + this.viewHeight - GameUtil.fontGap - 6 - this.padding - 10)
        {
            // Scrolls just far enough for the item's bottom to meet the bottom margin.
            this.scrollOffset += this.posY + this.viewHeight - (top + this.items[index].getHeight()) - GameUtil.fontGap - 6 - this.padding - 10;
        }
        else if (top < this.posY + this.padding)
        {
            this.scrollOffset -= top - this.posY - 2 * ScrollMenu.gap - GameUtil.fontGap;
        }
    }

    public boolean handleKey(int keyCode)
    {
        // Code -195 is swallowed before it reaches any item.
        if (keyCode == -195)
        {
            return true;
        }
        // The selected item sees the key first. Only when it consumes the key and is not itself
        // active do actions 1 and 6 move the selection back or forward.
        if (this.selected >= 0 && this.items[this.selected].handleKey(keyCode))
        {
            if (!this.items[this.selected].isActive())
            {
                if (GameUtil.mapGameAction(keyCode) == 1)
                {
                    this.selectPrevious();
                }
                else if (GameUtil.mapGameAction(keyCode) == 6)
                {
                    this.selectNext();
                }
            }
            return true;
        }
        // False means there is no selection or the item refused the key, so the caller may handle
        // it.
        return false;
    }

    public final void addItem(final Widget widget, final byte align)
    {
        if (this.itemCount >= this.items.length)
        {
            return;
        }
        this.items[this.itemCount] = widget;
        this.items[this.itemCount].parent = this;
        // Each item is placed below the previous one, using heights known when it is added; paint
        // recomputes the positions later.
        this.items[this.itemCount].posY = this.totalHeight;
        this.totalHeight += this.items[this.itemCount].getHeight();
        this.items[this.itemCount].setAlign(align);
        this.items[this.itemCount].setAlign(this.align);
        // The first enabled item added becomes the selection.
        if (this.selected < 0 && this.items[this.itemCount].enabled)
        {
            this.selected = this.itemCount;
            this.items[this.itemCount].setFocused(true);
        }
        ++this.itemCount;
    }

    public final void removeLast()
    {
        // Hides the last item by lowering the count; the widget stays in the array.
        --this.itemCount;
        this.resetSelection();
    }

    public final void resetSelection()
    {
        // The selection always moves to slot 2, so a selection must exist and itemCount must be
        // above 2.
        this.items[this.selected].setFocused(false);
        this.selected = 2;
        this.items[this.selected].setFocusAt(true, (byte)5);
        this.scrollToItem(this.selected);
    }

    public final void removeLastTwo()
    {
        this.itemCount -= 2;
        this.resetSelection();
    }

    public final void layout(final int maxWidth)
    {
        int height = 0;
        for (int i = 0; i < this.itemCount; ++i)
        {
            this.items[i].layout(this.getWidth());
            // Height is the sum of item heights and gaps, plus 10: three 20-pixel items give 3 *
            // 22 + 10 = 76.
            height += this.items[i].getHeight() + ScrollMenu.gap;
        }
        this.height = height + 10;
        this.resetOffset();
    }

    public final void resetOffset()
    {
        // Returns the menu to its unscrolled base position; scrollOffset is kept.
        this.posY = 0;
    }

    public final int getPosY()
    {
        // Item positions include scrollOffset, which scrollToItem adjusts.
        return this.posY + this.scrollOffset;
    }

    public final int getType()
    {
        return -1;
    }

    public final Widget getSelected()
    {
        if (this.selected < 0)
        {
            return null;
        }
        return this.items[this.selected];
    }

    /**
     * Slot 0 must be a WrappedText, or the cast fails.
     */
    public final void setValue(final int textId)
    {
        ((WrappedText)this.items[0]).textId = textId;
    }

    /**
     * Hit-tests the enabled items among the first itemCount slots. The point's y is shifted into
     * item space by the scrolled position. Only the first hit that differs from the current
     * selection changes focus.
     */
    public final boolean contains(final int x, final int y)
    {
        boolean hit = false;
        for (int i = 0; i < this.itemCount; ++i)
        {
            // A point on the current selection, on a disabled item or on no item returns false and
            // leaves focus as it is.
            if (!hit && this.items[i].enabled && this.items[i].contains(x, y - this.getPosY()) && i != this.selected)
            {
                // The old selection loses focus only if there is one.
                if (this.selected >= 0)
                    this.items[this.selected].setFocused(false);
                this.selected = i;
                this.items[this.selected].setFocusAt(true, (byte)5);
                this.scrollToItem(this.selected);
                hit = true;
            }
        }
        return hit;
    }

    static
    {
        // Two pixels between items in every menu.
        ScrollMenu.gap = 2;
    }
}
