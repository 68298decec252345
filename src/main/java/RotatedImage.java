/*
 * HUD component whose image follows the screen rotation in Settings: paint re-rotates the stored
 * image lazily whenever the rotation differs from the angle last applied. With a non-negative
 * offset the image is treated as a strip of square cells, and paint clips to one cell and shifts
 * the image by offset cells along the axis that suits the orientation. Otherwise the whole image
 * is drawn. setSlot sizes the slot to one cell or to the whole image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedImage extends Component
{
	private Image image = null;
	private int offset = -1;
	private int lastAngle = 0;

	private RotatedImage(HudOverlay hud, Image baseImage)
	{
		super(hud);
		this.image = baseImage;
	}

	// Rotates the image by the difference to the current screen rotation.
	private void rotate()
	{
		// The delta is kept in 0..359: going from 90 to 0 degrees turns the image by 270.
		this.image = GameUtil.rotateImage(this.image, (Settings.getRotationDegrees() - this.lastAngle + 360) % 360);
		this.lastAngle = Settings.getRotationDegrees();
	}

	public RotatedImage(HudOverlay hud, Image baseImage, int positionModifier)
	{
		this(hud, baseImage);
		this.offset = positionModifier;
	}

	public final void paint(Graphics g, int x, int y)
	{

		// Rotation is checked before the layout test, so the image keeps up even while it is not
		// drawn.
		if (this.lastAngle != Settings.getRotationDegrees())
			rotate();

		if ((!this.layoutValid) || (this.image == null))
			return;

		if (this.offset >= 0)
		{

			int clipXOffset = g.getClipX();
			int clipYOffset = g.getClipY();
			int clipXSize = g.getClipWidth();
			int clipYSize = g.getClipHeight();

			// clipRect intersects the caller's clip with one square cell, one side long on each
			// axis.
			g.clipRect(this.posX + x, this.posY + y, this.lastAngle != 0 ? this.image.getWidth() : this.image.getHeight(), this.lastAngle != 0 ? this.image.getWidth() : this.image.getHeight());

			// Anchors 20, 24 and 36 are top-left, top-right and bottom-left. Orientation values
			// other than 0, 1 and 3 draw nothing, but the clip is still restored.
			if (Settings.getOrientation() == 0)
				g.drawImage(this.image, this.posX + x - this.image.getHeight() * this.offset, this.posY + y, 20);
			else if (Settings.getOrientation() == 1)
				g.drawImage(this.image, this.posX + x + this.image.getWidth(), this.posY + y - this.image.getWidth() * this.offset, 24);
			else if (Settings.getOrientation() == 3)
				g.drawImage(this.image, this.posX + x, this.posY + y + this.image.getWidth() * this.offset + this.image.getWidth(), 36);

			g.setClip(clipXOffset, clipYOffset, clipXSize, clipYSize);
		}
		else
		{

			g.drawImage(this.image, this.posX + x, this.posY + y, 20);
		}
	}

	public final void layoutAt(byte placement, int labelWidth)
	{
		setSlot(placement);
	}

	public final void setSlot(byte placement)
	{
		alignTo(placement, this.offset >= 0 && this.lastAngle == 0 ? this.image.getHeight() : this.image.getWidth(), this.lastAngle != 0 ? this.image.getWidth() : this.image.getHeight());
		super.width = (this.offset >= 0 && this.lastAngle == 0 ? this.image.getHeight() : this.image.getWidth());
		super.height = (this.lastAngle != 0 ? this.image.getWidth() : this.image.getHeight());
	}

	public final int getType()
	{
		return -1;
	}
}
