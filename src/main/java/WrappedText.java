/*
 * Widget that draws one glyph string from GameUtil.getGlyph(textId) with an image font, breaking
 * it into lines at mapped space characters. drawWrapped, getWrappedWidth and layout walk the same
 * bytes with the same break rule. For a given maxWidth, the lines drawn, the widest line reported
 * and the height set by layout therefore match. A negative maxWidth turns wrapping off.
 */
import javax.microedition.lcdui.Graphics;

public class WrappedText extends Widget {

	public int textId = 0;
	public ImageFont font = null;
	
	public WrappedText(Widget parent, int posX, int posY, int textId, ImageFont fnt) {
		super(parent, posX, posY, 0, 0);
		this.font = fnt;
		this.textId = textId;
		// One row for non-empty text, until layout recomputes the height from the line count.
		this.height = (GameUtil.getGlyph(textId).length == 0) ? 0 : font.rowHeight;
		this.width = GameUtil.getMaxLength();
		this.enabled = false;
	}
	
	public boolean handleKey(int keyCode) {
		return false;
	}
	
	public void paint(Graphics g, int tx, int ty) {
		drawWrapped(g, tx, ty, -1);
	}
	
	public void drawBackground(Graphics g, int ty) {
		// The focus highlight is a grey band across the whole row, rotated with the screen
		// orientation.
		if (!focused) return;
		g.setColor(0x00999999);
		if (Settings.getOrientation() == 0) {
			g.fillRect(0, ty + getPosY() - 1, g.getClipWidth(), getHeight());
		} else
		if (Settings.getOrientation() == 1) {
			g.fillRect(GameUtil.viewWidth - (ty + getPosY() - 1) - getHeight(), 0, getHeight(), g.getClipHeight());
		} else
		if (Settings.getOrientation() == 3) {
			g.fillRect(ty + getPosY(), 0, getHeight(), g.getClipHeight());
		}
	}
	
	public void drawWrapped(Graphics g, int tx, int ty, int maxWidth) {
		drawBackground(g, ty);
		byte[] text = GameUtil.getGlyph(textId);
		
		int start = 0;
		int width = 0;
		int prevWidth = 0;
		int line = 0;
		for (int i = 0; i <= text.length; ++i) {
			if ((i == text.length) || ((byte)text[i] == GameUtil.mainFont.mapChar(' '))) {
				// At the end of the text, a break also needs an earlier word on the line
				// (prevWidth > 0).
				if ((maxWidth >= 0) && (width > maxWidth) && ((i < text.length) || (prevWidth > 0))) {
					++line;
					// The wrapped word starts the new line, so its width stays counted.
					width -= prevWidth;
					prevWidth = 0;
				}
				if (i < text.length) width += font.getCharStep((byte)text[i]);
				
				if (Settings.getOrientation() == 0) {
					font.drawBytesClipped(g, text, start, i - start, tx + posX + prevWidth, ty + getPosY() + line * (font.rowHeight + 1), 0);
				} else
				if (Settings.getOrientation() == 1) {
					font.drawBytesClipped(g, text, start, i - start, GameUtil.viewWidth - (ty + getPosY() + line * (font.rowHeight + 1)), tx + posX + prevWidth - 2, 0);
				} else
				if (Settings.getOrientation() == 3) {
					font.drawBytesClipped(g, text, start, i - start, ty + getPosY() + line * (font.rowHeight + 1) + 1, g.getClipHeight() - (tx + posX + prevWidth), 0);
				}
				
				start = i + 1;
				prevWidth = width;
			} else width += font.getCharStep((byte)text[i]);
		}
	}
	
	public int getWidth() {
		return font.measureBytes(GameUtil.getGlyph(textId));
	}
	
	public int getWrappedWidth(int maxWidth) {
		if (maxWidth < 0) return getWidth();
		
		int width = 0;
		int prevWidth = 0;
		int maximumWidth = 0;
		byte[] text = GameUtil.getGlyph(textId);
		for (int i = 0; i <= text.length; ++i) {
			if ((i == text.length) || ((byte)text[i] == GameUtil.mainFont.mapChar(' '))) {
				if ((width > maxWidth) && ((i < text.length) || (prevWidth > 0))) {
					// The closed line's width includes its trailing space, so aaa bbb from the
					// example reports 40, not 30.
					if (prevWidth > maximumWidth) maximumWidth = prevWidth;
					width -= prevWidth;
				}
				if (i < text.length) width += font.getCharStep((byte)text[i]);
				
				prevWidth = width;
			} else width += font.getCharStep((byte)text[i]);
		}
		
		if (width > maximumWidth) maximumWidth = width;
		return maximumWidth;
	}
	
	public final void layout(int maxWidth) {
		int width = 0;
		int prevWidth = 0;
		int line = 0;
		byte[] text = GameUtil.getGlyph(textId);
		for (int i = 0; i <= text.length; ++i) {
			if ((i == text.length) || ((byte)text[i] == GameUtil.mainFont.mapChar(' '))) {
				if ((maxWidth >= 0) && (width > maxWidth) && ((i < text.length) || (prevWidth > 0))) {
					++line;
					width -= prevWidth;
				}
				if (i < text.length) width += font.getCharStep((byte)text[i]);
				
				prevWidth = width;
			} else width += font.getCharStep((byte)text[i]);
		}
		
		// Each line takes rowHeight + 1 pixels, so two lines give 2 * (rowHeight + 1).
		this.height = GameUtil.getGlyph(textId).length == 0 ? 0 : (line + 1) * (font.rowHeight + 1);
	}

	public int getType() {
		return -1;
	}
	
}
