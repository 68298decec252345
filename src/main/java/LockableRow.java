/*
 * Draws a menu bar across the bottom of the clip whose items from index 1 onward are SlidePanels,
 * and swaps panels by sliding the old one out and the new one in. Two flags block key input while
 * a panel animates: locked is set by startAnim and busy by syncAnim. animate clears each flag once
 * the selected panel's progress reaches 1, and handleKey refuses keys while either flag is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LockableRow extends ScrollMenu {
    private boolean locked = false;
    private boolean busy = false;

    public LockableRow(Widget p, int x, int y, int w, int h, int orientation, boolean vertical) {
        super(p, x, y, w, h, orientation, vertical);
        height = 0;
        speed = 100;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // animOffset shifts the whole bar vertically, so a positive value pushes it down.
        int baseY = offsetY + (int) animOffset;
        int screenWidth = g.getClipWidth();
        int screenHeight = g.getClipHeight();
        // The bar is one font row plus 7 pixels high, and the stored height and width are
        // refreshed on every paint.
        int barHeight = GameUtil.mainFont.rowHeight + 7;
        height = barHeight;
        int barY = screenHeight - barHeight;
        width = screenWidth;
        int startColor = 0x333333;
        int endColor = 0x666666;
        g.setColor(startColor);
        GameUtil.drawGradient(g, 0, barY + baseY, screenWidth, barHeight, startColor, endColor, true);
        g.setColor(endColor);
        g.drawLine(0, barY - 1 + baseY, screenWidth, barY - 1 + baseY);
        int spacing = GameUtil.fontGap;
        // Item 0 is neither painted nor animated here.
        for (int i = 1; i < itemCount; i++) {
            items[i].posY = spacing;
            items[i].layoutAlign();
            items[i].paint(g, offsetX + posX, barY + baseY);
        }
    }

    public final void animate(float dt) {
        super.animate(dt);
        for (int i = 1; i < itemCount; i++) {
            items[i].animate(dt);
        }
        // Locks are cleared here, on the animation update, once the selected panel's slide reaches
        // progress 1.
        if (locked && isScrolledToEnd()) {
            locked = false;
        }
        if (busy && ((SlidePanel) items[selected]).getProgress() >= 1.0F) {
            busy = false;
        }
    }

    public final boolean handleKey(int keyCode) {
        if (locked || busy) {
            return false;
        }
        int mapped = keyCode;
        // Right and left game actions are passed on as the codes 1003 and 1004; any other key goes
        // through unchanged.
        if (GameUtil.mapGameAction(keyCode) == Canvas.RIGHT) {
            mapped = 1003;
        } else if (GameUtil.mapGameAction(keyCode) == Canvas.LEFT) {
            mapped = 1004;
        }
        return super.handleKey(mapped);
    }

    public final void selectPrevious() {
        ((SlidePanel) items[selected]).slideOutRight();
        super.selectPrevious();
        ((SlidePanel) items[selected]).slideInRight();
    }

    public final void selectNext() {
        ((SlidePanel) items[selected]).slideOutLeft();
        super.selectNext();
        ((SlidePanel) items[selected]).slideInLeft();
    }

    public final boolean isScrolledToEnd() {
        // Returns false only while locked and the selected panel's slide is below progress 1.
        if (locked && !(((SlidePanel) items[selected]).getProgress() >= 1.0F)) {
            return false;
        }
        return true;
    }

    public final void startAnim() {
        locked = true;
        ((SlidePanel) items[selected]).moveToCenterFromLeft();
    }

    public final void syncAnim() {
        busy = true;
        ((SlidePanel) items[selected]).moveToCenterFromRight();
    }

    public final void resetSlot() {
        // Calls the parent's startAnim directly, so unlike startAnim here it sets no lock.
        super.startAnim();
    }

    public final void fastForward() {
        // Moves the bar 20 pixels below its resting position.
        animOffset = 20.0F;
    }
}
