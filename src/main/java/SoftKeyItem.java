/*
 * Menu row that shows a label with the name of a bound key at its right edge and lets the player
 * rebind that key. Confirming the focused row puts it into a waiting state. The next key press is
 * then stored with Settings.setLevelValue under targetIndex, and losing focus cancels the wait.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftKeyItem extends WrappedText {

	public int lastKey = 0;
	private boolean waiting = false;
	private int targetIndex = -1;
	
	public SoftKeyItem(Widget parent, int posX, int posY, int textId, ImageFont fnt, int targetIndex) {
		super(parent, posX, posY, textId, fnt);
		this.enabled = true;
		this.targetIndex = targetIndex;
	}
	
	public final void drawWrapped(Graphics g, int tx, int ty, int maxWidth) {
		// while waiting for a key press, glyph 211 is shown instead of the key name
		int keyWidth = waiting ? font.measureBytes(GameUtil.getGlyph(211)) : font.measureString(GameUtil.keyName(lastKey));
		// The label wraps into the width left after reserving keyWidth; from paint, maxWidth is
		// -1, so the difference stays negative and the label is drawn unwrapped.
		super.drawWrapped(g, tx, ty, maxWidth - keyWidth);
		
		if (Settings.getOrientation() == 0) {
			// The key text is right-aligned at posX + getWidth() - keyWidth, mapped through the
			// same orientation transforms the label uses.
			if (!waiting) font.drawString(g, GameUtil.keyName(lastKey), tx + posX + this.getWidth() - keyWidth, ty + getPosY());
			else font.drawBytes(g, GameUtil.getGlyph(211), tx + posX + this.getWidth() - keyWidth, ty + getPosY());
		} else
		if (Settings.getOrientation() == 1) {
			if (!waiting) font.drawString(g, GameUtil.keyName(lastKey), GameUtil.viewWidth - (ty + getPosY()), tx + posX + this.getWidth() - keyWidth);
			else font.drawBytes(g, GameUtil.getGlyph(211), GameUtil.viewWidth - (ty + getPosY()), tx + posX + this.getWidth() - keyWidth);
		} else
		if (Settings.getOrientation() == 3) {
			if (!waiting) font.drawString(g, GameUtil.keyName(lastKey), ty + getPosY(), GameUtil.viewHeight - (tx + posX + this.getWidth() - keyWidth));
			else font.drawBytes(g, GameUtil.getGlyph(211), ty + getPosY(), GameUtil.viewHeight - (tx + posX + this.getWidth() - keyWidth));
		}
	}
	
	public final int getWidth() {
		int keyWidth = waiting ? font.measureBytes(GameUtil.getGlyph(211)) : font.measureString(GameUtil.keyName(lastKey));
		// Measured against the parent's width so that room for the key name is kept beside the
		// wrapped label.
		return super.getWrappedWidth(parent.getWidth() - keyWidth) + keyWidth;
	}
	
	public final int getWrappedWidth(int maxWidth) {
		int keyWidth = waiting ? font.measureBytes(GameUtil.getGlyph(211)) : font.measureString(GameUtil.keyName(lastKey));
		return super.getWrappedWidth(maxWidth - keyWidth) + keyWidth;
	}
	
	public final boolean handleKey(int key) {
		// While waiting, any key below Integer.MAX_VALUE becomes the new binding and is consumed.
		if (waiting && (key < Integer.MAX_VALUE)) {
			Settings.setLevelValue(targetIndex, key);
			lastKey = key;
			waiting = false;
			return true;
		} else {
			if (isActive()) {
				if (((GameUtil.mapKey(key) == -5) || (GameUtil.mapKey(key) == -6) || (GameUtil.mapGameAction(key) == 5) || (GameUtil.mapGameAction(key) == 8))) {
					waiting = true;
					return true;
				} else
				if ((GameUtil.mapGameAction(key) == 1) || (GameUtil.mapGameAction(key) == 6)) {
					// Moving away unfocuses the row, and the override of setFocused also clears
					// waiting.
					setFocused(false);
					return true;
				} else {
					return false;
				}
			} else return false;
		}
	}
	
	public final void setFocused(boolean state) {
		super.setFocused(state);
		waiting = false;
	}
	
}
