/**
 * Abstract base for widgets placed against their parent; subclasses supply layoutAt and setSlot,
 * and handleKey never consumes a key.
 */
public abstract class Component extends Widget {
  public boolean layoutValid = true;

  public Component(HudOverlay hud) {
    super(hud, 0, 0, 0, 0);
    this.resetLayout();
  }

  public abstract void layoutAt(byte align, int offsetY);

  public abstract void setSlot(byte slot);

  /**
   * posY sits (offsetY + 1) / 2 above the parent's bottom. Align 0 and 2 inset posX 4 px from the
   * left or right, 1 centres (width 100 and targetHeight 40 give +30), and 3 and 4 inset 30 px
   * further. Any other value keeps the parent's posX.
   */
  public final void alignTo(byte align, int targetHeight, int offsetY) {
    this.posY = this.parent.getPosY() + this.parent.getHeight() - (offsetY + 1) / 2;
    this.posX = this.parent.posX;
    if (align == 0) {
      this.posX += 4;
    } else if (align == 1) {
      this.posX += (this.parent.getWidth() - targetHeight) / 2;
    } else if (align == 2) {
      this.posX += this.parent.getWidth() - targetHeight - 4;
    } else if (align == 3) {
      this.posX += 34;
    } else {
      if (align != 4) {
        return;
      }

      this.posX += this.parent.getWidth() - targetHeight - 4 - 30;
    }
  }

  public final boolean handleKey(int key) {
    return false;
  }

  public final void resetLayout() {
    this.layoutValid = true;
  }
}
