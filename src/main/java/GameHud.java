/*
 * Draws a racing heads-up display onto a MIDP Graphics for three screen orientations, the values
 * 0, 1 and 3 of Settings.getOrientation. The constructor loads the sprites and calls updateLayout,
 * which places each panel anchor for the current orientation and turns the images by however far
 * Settings.getRotation has moved since the last layout, tracked in lastAngle. drawCountdown is the
 * per-frame entry point: it re-lays out after a rotation change, shows countdown digits while
 * countdownStep is below 4, and otherwise draws the tilt bar, clocks, rank and lap counters,
 * gauge, minimap and timed messages, restoring the saved clip between groups. Callers feed state
 * through the public fields and through showValue, setMessage, addPoint, setMinimapImage and
 * setGaugeFrame, and updateTimers ages the two timed messages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameHud
{
    /**
     * Screen size from the constructor; updateLayout measures the right and bottom anchors from
     * it.
     */
    public int screenWidth = 0;

    public int screenHeight = 0;

    /**
     * Drawn as the first clock by drawRankIcon in every mode.
     */
    public int currentValue = 0;

    /**
     * Second clock in drawRankIcon, drawn only when Settings.mode is 2.
     */
    public int displayValue = 0;

    /**
     * Number printed beside the zoom gauge, right-aligned 40 pixels from barX in orientation 0.
     */
    public int speedValue = 0;

    /**
     * When set, render shows warningImage on even blink phases only, so it flashes.
     */
    public boolean blinkEnabled = false;

    /**
     * Multiplied by tickCounter in render. With rate 2 the phase advances once every 500 ticks, so
     * the warning toggles at that pace.
     */
    public int tickRate = 2;

    public Image warningImage = null;

    public Image faceImage = null;

    /**
     * Strip of nine equal gauge frames side by side; after rotation the frames are stacked, so the
     * non-zero orientations divide the height by 9 instead of the width.
     */
    public Image gaugeSprite = null;

    public Image needleImage = null;

    /**
     * Drawn twice per counter through different clip windows, so each call shows only one slice of
     * the image.
     */
    public Image pointerImage = null;

    /**
     * Panel anchors are recomputed by updateLayout. panel is for drawRankIcon, bar for
     * drawZoomGauge, gauge for drawLapCounter, indicator for render and box for drawMinimap.
     */
    public int panelX = 0;

    public int panelY = 0;

    public int barX = 0;

    public int barY = 0;

    public int gaugeX = 0;

    public int gaugeY = 0;

    public int indicatorX = 0;

    public int indicatorY = 0;

    public int boxX = 0;

    public int boxY = 0;

    /**
     * Index of the gauge frame to show, from 0 to 8. setGaugeFrame caps it at 8, the last of the
     * nine frames.
     */
    public int gaugeFrame = 0;

    public Image minimapImage = null;

    /**
     * Racers shown on the minimap. addPoint creates room for six, and drawMinimap centres its view
     * on entry 0.
     */
    public Player2[] points = null;

    /**
     * Two colours per point: index 2i holds the marker outline colour and 2i+1 holds its centre
     * pixel.
     */
    public int[] pointColors = null;

    public int pointCount = 0;

    /**
     * Zero-based; drawLapCounter prints rank + 1, so 0 shows as 1.
     */
    public int rank = 0;

    public int rankDisplay = 0;

    public int lapDisplay = 0;

    /**
     * Below 4 the countdown shows 3 - countdownStep, so step 0 shows "3" and step 3 shows "0". At
     * 4 or above the race HUD is drawn instead.
     */
    public byte countdownStep = 5;

    /**
     * Rotation, in degrees, already applied to the images. Comparing it with Settings.getRotation
     * tells drawCountdown whether to lay out again.
     */
    public int lastAngle = 0;

    /**
     * -100 marks the tilt bar as hidden. Other values scale at 40 pixels per unit from the bar
     * centre, so a magnitude of 1 fills one 40-pixel half.
     */
    public float tiltAngle = -100;

    /**
     * Gradient strip built on first use by createBarImage, then rotated along with the other
     * images in updateLayout.
     */
    public Image barImage = null;

    public int sequence = 0;

    public int tickCounter = 0;

    /**
     * Value shown by drawMessageText while messageTimer is above zero.
     */
    private int messageValue = 0;

    private float messageTimer = 0.0F;

    /**
     * Incremented by each addPoint call and printed by drawLapCounter.
     */
    public int lapCount = 0;

    private String message;

    private float textTimer;

    /**
     * messageWidth is the width of message alone. messageExtraWidth adds the trailing glyph so the
     * pair can be centred as one.
     */
    private int messageWidth;

    private int messageExtraWidth;

    public GameHud(int w, int h)
    {
        int[][] bBarGradient = {
           {0, 17},
           {4, 9},
           {11, 3},
           {20, 0},
           {32, 0},
           {41, 3},
           {48, 9},
           {52, 17}};
        this.message = "";
        this.textTimer = 0.0F;
        this.messageWidth = 0;
        this.messageExtraWidth = 0;
        // The size must be stored before loadImages runs, because updateLayout reads it.
        this.screenWidth = w;
        this.screenHeight = h;
        this.loadImages();
    }

    /**
     * Any load failure is swallowed. Images loaded before the failing one are kept and the rest
     * stay null, and layout still runs. lastAngle is 0 at construction, so the fresh images are
     * turned by the full current rotation.
     */
    public final void loadImages()
    {
        try
        {
            this.warningImage = Image.createImage(ResourceArchive.open("/images/ww.png"));
            this.faceImage = Image.createImage(ResourceArchive.open("/images/f.png"));
            this.gaugeSprite = Image.createImage(ResourceArchive.open("/images/v.png"));
            this.needleImage = Image.createImage(ResourceArchive.open("/images/s.png"));
            this.pointerImage = Image.createImage(ResourceArchive.open("/images/l.png"));
        }
        catch (Exception e)
        {
        }

        this.updateLayout();
    }

    public final void showValue(int value)
    {
        this.messageValue = value;
        // Shows the value for two units of whatever elapsed time updateTimers is given.
        this.messageTimer = 2.0F;
    }

    public void updateLayout()
    {
        // These defaults are the orientation-0 layout; the two branches below replace them for
        // orientations 1 and 3.
        this.panelX = 0;
        this.panelY = 30;
        this.barX = this.screenWidth - 60;
        this.barY = this.screenHeight - 35;
        this.gaugeX = this.screenWidth - 43;
        this.gaugeY = 3;
        this.indicatorX = 1;
        this.indicatorY = 3;
        this.boxX = 5;
        this.boxY = this.screenHeight - 45;

        if (Settings.getOrientation() == 1)
        {
            this.panelX = this.screenWidth - 30;
            this.panelY = 0;
            this.barY = this.screenHeight - 60;
            this.barX = 35;
            this.gaugeY = this.screenHeight - 43;
            this.gaugeX = this.screenWidth - 3;
            this.indicatorY = 1;
            this.indicatorX = this.screenWidth - 3;
            this.boxY = 5;
            this.boxX = 45;
        }
        else if (Settings.getOrientation() == 3)
        {
            this.panelX = 30;
            this.panelY = this.screenHeight;
            this.barY = 60;
            this.barX = this.screenWidth - 35;
            this.gaugeY = 43;
            this.gaugeX = 3;
            this.indicatorY = this.screenHeight - 1;
            this.indicatorX = 3;
            this.boxY = this.screenHeight - 10;
            this.boxX = this.screenWidth - 45;
        }

        try
        {
            // The rotation still to apply is the difference from lastAngle, kept non-negative.
            // Example: rotation 90 and lastAngle 270 give (90 - 270 + 360) % 360 = 180.
            this.warningImage = GameUtil.rotateImage(this.warningImage, (Settings.getRotation() - this.lastAngle + 360) % 360);
            this.faceImage = GameUtil.rotateImage(this.faceImage, (Settings.getRotation() - this.lastAngle + 360) % 360);
            this.gaugeSprite = GameUtil.rotateImage(this.gaugeSprite, (Settings.getRotation() - this.lastAngle + 360) % 360);
            this.needleImage = GameUtil.rotateImage(this.needleImage, (Settings.getRotation() - this.lastAngle + 360) % 360);
            this.pointerImage = GameUtil.rotateImage(this.pointerImage, (Settings.getRotation() - this.lastAngle + 360) % 360);

            // The minimap and bar images exist only after setMinimapImage or the first tilt-bar
            // draw, so they are rotated only when present.
            if (this.minimapImage != null)
            {
                this.minimapImage = GameUtil.rotateImage(this.minimapImage, (Settings.getRotation() - this.lastAngle + 360) % 360);
            }

            if (this.barImage != null)
            {
                this.barImage = GameUtil.rotateImage(this.barImage, (Settings.getRotation() - this.lastAngle + 360) % 360);
            }

            // Reached only when every rotation succeeded. After an exception lastAngle keeps its
            // old value, so drawCountdown calls updateLayout again on the next frame.
            this.lastAngle = Settings.getRotation();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * The arrays are created on the first call and hold six points. A seventh call throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void addPoint(Player2 p)
    {
        if (this.pointCount == 0)
        {
            this.points = new Player2[6];
            this.pointColors = new int[12];
        }

        this.points[this.pointCount] = p;
        this.pointColors[2 * this.pointCount] = p.darkColor;
        this.pointColors[2 * this.pointCount + 1] = p.color;
        this.pointCount++;
        this.lapCount++;
    }

    public final void setMinimapImage(Image img)
    {
        this.minimapImage = img;

        try
        {
            // A fresh image has never been rotated, so it gets the full current rotation rather
            // than a difference. If rotation fails, the unrotated image stays.
            this.minimapImage = GameUtil.rotateImage(this.minimapImage, Settings.getRotation());
        }
        catch (Exception e)
        {
        }
    }

    public final void setGaugeFrame(int frame)
    {
        this.gaugeFrame = frame;

        if (this.gaugeFrame > 8)
        {
            this.gaugeFrame = 8;
        }
    }

    private void drawZoomGauge(Graphics g)
    {
        // The gauge exists only in mode 2.
        if (Settings.mode != 2)
        {
            return;
        }
        else
        {
            // The current clip is saved because the frame selection narrows it and the needle must
            // be drawn with the caller's clip back in place.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            if (Settings.getOrientation() == 0)
            {
                // The clip shows one ninth of the sprite strip, and the sprite is shifted by
                // gaugeFrame frames so only that frame shows. Example: a 180-pixel-wide strip at
                // zoom 3 is drawn 60 pixels left.
                g.setClip(this.barX, this.barY, this.gaugeSprite.getWidth() / 9, this.gaugeSprite.getHeight());
                g.drawImage(this.gaugeSprite, this.barX - this.gaugeFrame * this.gaugeSprite.getWidth() / 9, this.barY, 20);
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(this.needleImage, this.barX + 12, this.barY + 9, 20);
            }
            else if (Settings.getOrientation() == 1)
            {
                // Anchor 24 is TOP|RIGHT, so barX is the right edge here and the one-frame clip
                // lies to its left. Frames are stacked downward, so the strip moves up by
                // gaugeFrame frame heights.
                g.setClip(this.barX - this.gaugeSprite.getWidth(), this.barY, this.gaugeSprite.getWidth(), this.gaugeSprite.getHeight() / 9);
                g.drawImage(this.gaugeSprite, this.barX, this.barY - this.gaugeFrame * this.gaugeSprite.getHeight() / 9, 24);
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(this.needleImage, this.barX - 9, this.barY + 12, 24);
            }
            else
            {
                // Anchor 36 is BOTTOM|LEFT, so the clip sits above barY and the strip moves down
                // by gaugeFrame frame heights to bring the chosen frame into it.
                g.setClip(this.barX, this.barY - this.gaugeSprite.getHeight() / 9, this.gaugeSprite.getWidth(), this.gaugeSprite.getHeight() / 9);
                g.drawImage(this.gaugeSprite, this.barX, this.barY + this.gaugeFrame * this.gaugeSprite.getHeight() / 9, 36);
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(this.needleImage, this.barX + 9, this.barY - 12, 36);
            }

            if (Settings.getOrientation() == 0)
            {
                // The number ends one pixel before barX + 40. Example: a 12-pixel-wide number
                // starts at barX + 27.
                GameUtil.n2Font.drawInt(g, this.speedValue, 40 + this.barX - GameUtil.n2Font.measureNumber(this.speedValue) - 1, this.barY + 12 - 1);
            }
            else if (Settings.getOrientation() == 1)
            {
                GameUtil.n2Font.drawInt(g, this.speedValue, this.barX - 12 - 1, this.barY + 40 - GameUtil.n2Font.measureNumber(this.speedValue) - 1);
            }
            else
            {
                GameUtil.n2Font.drawInt(g, this.speedValue, this.barX + 12 - 1, this.barY - 40 + GameUtil.n2Font.measureNumber(this.speedValue) - 1);
            }
        }
    }

    /**
     * Builds an 80 by 6 strip from four 20-pixel gradients, c1 to c2 to c3 and back again. The two
     * ends match and the middle is c3, so a bar grown from the centre shows the same colours on
     * either side.
     */
    private void createBarImage()
    {
        int c1 = 13631488;
        int c2 = 15790080;
        int c3 = 6472704;
        this.barImage = Image.createImage(80, 6);
        Graphics g = this.barImage.getGraphics();
        GameUtil.drawGradient(g, 0, 0, 20, 6, c1, c2, false);
        GameUtil.drawGradient(g, 20, 0, 20, 6, c2, c3, false);
        GameUtil.drawGradient(g, 40, 0, 20, 6, c3, c2, false);
        GameUtil.drawGradient(g, 60, 0, 20, 6, c2, c1, false);
        // Rotated by the full current rotation because the image was just drawn upright.
        this.barImage = GameUtil.rotateImage(this.barImage, Settings.getRotation());
    }

    private void drawTiltBar(Graphics g)
    {
        if (this.barImage == null)
        {
            this.createBarImage();
        }

        // Centres the 80-pixel bar along the screen's long axis. Example: a view 176 wide gives
        // (176 - 80) / 2 = 48.
        int barOffset = (((Settings.getOrientation() == 0) ? GameUtil.viewWidth : GameUtil.viewHeight) - 80) / 2;
        g.setColor(0);

        if (Settings.getOrientation() == 0)
        {
            // The 81 by 7 outline covers one pixel around the 80 by 6 bar, because drawRect spans
            // width + 1 pixels.
            g.drawRect(barOffset - 1, 5, 81, 7);
        }
        else if (Settings.getOrientation() == 1)
        {
            g.drawRect(GameUtil.viewWidth - 5 - 6 - 2, barOffset - 1, 7, 81);
        }
        else if (Settings.getOrientation() == 3)
        {
            g.drawRect(5, GameUtil.viewHeight - barOffset - 81, 7, 81);
        }

        // With near-zero tilt only the empty frame is drawn.
        if (Math.abs(this.tiltAngle) < 0.001F)
        {
            return;
        }

        // the bar grows from its centre towards the side of the tilt
        if (this.tiltAngle < 0)
        {
            if (Settings.getOrientation() == 0)
            {
                // Negative tilt reveals pixels to the right of the centre. Example: tilt -0.5
                // gives a 20-pixel window from barOffset + 40 to barOffset + 60.
                g.setClip(barOffset + 40, 6, (int) (40 * -this.tiltAngle), 6);
            }
            else if (Settings.getOrientation() == 1)
            {
                g.setClip(GameUtil.viewWidth - 6 - 6, barOffset + 40, 6, (int) (40 * -this.tiltAngle));
            }
            else if (Settings.getOrientation() == 3)
            {
                g.setClip(6, GameUtil.viewHeight - (barOffset + 40 + (int) (40 * -this.tiltAngle)), 6, (int) (40 * -this.tiltAngle));
            }
        }
        else
        {
            // Positive tilt reveals the same length to the left of the centre. The clip ends at
            // the centre, so the window starts barLength pixels before it.
            int barLength = (int) (40 * this.tiltAngle);

            if (Settings.getOrientation() == 0)
            {
                g.setClip(barOffset + 40 - barLength, 6, barLength, 6);
            }
            else if (Settings.getOrientation() == 1)
            {
                g.setClip(GameUtil.viewWidth - 6 - 6, barOffset + 40 - barLength, 6, barLength);
            }
            else if (Settings.getOrientation() == 3)
            {
                g.setClip(6, GameUtil.viewHeight - (barOffset + 40), 6, barLength);
            }
        }

        // The whole strip is drawn, but the clip set above lets only the revealed part show, so
        // the colour visible at each spot depends only on its position.
        if (Settings.getOrientation() == 0)
        {
            g.drawImage(this.barImage, barOffset, 6, 20);
        }
        else if (Settings.getOrientation() == 1)
        {
            g.drawImage(this.barImage, GameUtil.viewWidth - 6, barOffset, 24);
        }
        else if (Settings.getOrientation() == 3)
        {
            g.drawImage(this.barImage, 6, GameUtil.viewHeight - barOffset, 36);
        }

        // Resets the clip to the full view; drawCountdown restores its saved clip after this group
        // of draws.
        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
    }

    public final void drawMinimap(Graphics g)
    {
        if (this.minimapImage == null)
        {
            return;
        }
        else if (Settings.mode != 2)
        {
            return;
        }
        else
        {
            int imageW = this.minimapImage.getWidth();
            int imageH = this.minimapImage.getHeight();

            // Outside orientation 0 the stored image is rotated, so the sides are swapped to get
            // the unrotated map size.
            if (Settings.getOrientation() != 0)
            {
                imageW = imageH;
                imageH = this.minimapImage.getWidth();
            }

            // centre the 32x32 view on the first point, clamped to the image edges
            int startX = -((int) (3.0F * (this.points[0].body.getX() / 14.0F + 0.5F)) - imageW / 2);
            int startY = -((int) (3.0F * (this.points[0].body.getY() / 14.0F + 0.5F)) - imageH / 2);

            // A map no wider than the 32-pixel window does not scroll.
            if (imageW <= 32)
            {
                startX = 0;
            }
            else if (imageW / 2 - Math.abs(startX) < 16)
            {
                startX = (startX < 0 ? -1 : 1) * (imageW / 2 - 16);
            }

            if (imageH < 32)
            {
                startY = 0;
            }
            else if (imageH / 2 - Math.abs(startY) < 16)
            {
                startY = (startY < 0 ? -1 : 1) * (imageH / 2 - 16);
            }

            // Converts the centre-relative shift to the image's top-left offset inside the box.
            // Example: width 96 and startX 0 give -32, so map columns 32 to 63 fill the window.
            int offsetX = startX - (imageW / 2 - 16);
            int offsetY = startY - (imageH / 2 - 16);

            if (Settings.getOrientation() == 0)
            {
                // A filled 34 by 34 background and a 35 by 35 outline surround the 32 by 32 clip
                // window.
                g.setColor(5131854);
                g.fillRect(this.boxX - 1, this.boxY - 1, 34, 34);
                g.setColor(0);
                g.drawRect(this.boxX - 2, this.boxY - 2, 35, 35);
                g.setClip(this.boxX, this.boxY, 32, 32);
            }
            else if (Settings.getOrientation() == 1)
            {
                g.setColor(5131854);
                g.fillRect(this.boxX - 1 - 32 + 1, this.boxY - 1, 34, 34);
                g.setColor(0);
                g.drawRect(this.boxX - 2 - 32 + 1, this.boxY - 2, 35, 35);
                g.setClip(this.boxX - 32, this.boxY, 32, 32);
                // The offset vector turns a quarter turn with the image. Orientation 1 maps (x, y)
                // to (-y, x), and orientation 3 below maps it to (y, -x).
                int temp = offsetX;
                offsetX = -offsetY;
                offsetY = temp;
            }
            else
            {
                g.setColor(5131854);
                g.fillRect(this.boxX - 1, this.boxY - 1 - 32 + 2, 34, 34);
                g.setColor(0);
                g.drawRect(this.boxX - 2, this.boxY - 2 - 32 + 2, 35, 35);
                g.setClip(this.boxX, this.boxY - 32, 32, 32);
                int temp = offsetX;
                offsetX = offsetY;
                offsetY = -temp;
            }

            // Anchor 20 is TOP|LEFT, so the image width is subtracted in orientation 1, and the
            // height in orientation 3, to line up the rotated image's far edge.
            g.drawImage(this.minimapImage, this.boxX + offsetX - ((Settings.getOrientation() == 1) ? this.minimapImage.getWidth() : 0), this.boxY + offsetY - ((Settings.getOrientation() == 3) ? this.minimapImage.getHeight() : 0), 20);

            // Drawn from last to first so point 0, which the view follows, ends up on top.
            for (int idx = this.pointCount - 1; idx >= 0; idx--)
            {
                // Splits each map position into a whole cell and a fraction. The cell is shifted
                // by one, and the pixel is cell * 3 plus the truncated fraction * 3. Example: x =
                // 147 gives 11.0, so cell 12 and pixel 36.
                float px = this.points[idx].body.getX() / 14.0F + 0.5F;
                float py = this.points[idx].body.getY() / 14.0F + 0.5F;
                int fx = (int) px;
                int fy = (int) py;
                px -= fx;
                py -= fy;
                fx++;
                int drawX = this.boxX;
                int drawY = this.boxY;

                if (Settings.getOrientation() == 1)
                {
                    drawY -= 2;
                    drawX++;
                }

                if (Settings.getOrientation() == 3)
                {
                    drawX++;
                    drawY += 4;
                }

                // Each marker is a 3 by 3 outline in the dark colour, since drawRect with size 2
                // spans three pixels, with its single centre pixel filled in the main colour.
                g.setColor(this.pointColors[2 * idx]);

                int cellX = fx * 3 + (int) (px * 3.0F);
                int cellY = fy * 3 + (int) (py * 3.0F);

                if (Settings.getOrientation() == 0)
                {
                    g.drawRect(drawX + cellX - 1 + offsetX - 3, drawY + cellY - 1 + offsetY, 2, 2);
                }
                else if (Settings.getOrientation() == 1)
                {
                    // The rotated orientations swap the roles of cellX and cellY, with the same
                    // quarter-turn signs used for the offset vector.
                    g.drawRect(drawX - (cellY - 1) - 3 + offsetX - 1, drawY + (cellX - 1) + offsetY - 1, 2, 2);
                }
                else
                {
                    g.drawRect(drawX + cellY - 1 + offsetX - 1, drawY - (cellX - 1) - 3 + offsetY - 1, 2, 2);
                }

                g.setColor(this.pointColors[2 * idx + 1]);

                if (Settings.getOrientation() == 0)
                {
                    g.fillRect(drawX + cellX + offsetX - 3, drawY + cellY + offsetY, 1, 1);
                }
                else if (Settings.getOrientation() == 1)
                {
                    g.fillRect(drawX - cellY - 1 + offsetX - 1, drawY + cellX + offsetY - 1, 1, 1);
                }
                else
                {
                    g.fillRect(drawX + cellY + offsetX - 1, drawY - cellX - 1 + offsetY - 1, 1, 1);
                }
            }

            g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        }
    }

    /**
     * Only the second clock depends on mode 2. Orientation values other than 0, 1 and 3 draw
     * nothing here.
     */
    public void drawRankIcon(Graphics g)
    {
        if (Settings.getOrientation() == 0)
        {
            GameUtil.digitFont.drawClock(g, this.currentValue, this.panelX + 7, this.panelY + 5);

            if (Settings.mode != 2)
            {
                return;
            }

            GameUtil.digitFontAlt.drawClock(g, this.displayValue, this.panelX + 7, this.panelY + 15);
        }
        else if (Settings.getOrientation() == 1)
        {
            GameUtil.digitFont.drawClock(g, this.currentValue, this.panelX - 5, this.panelY + 7);

            if (Settings.mode != 2)
            {
                return;
            }

            GameUtil.digitFontAlt.drawClock(g, this.displayValue, this.panelX - 15, this.panelY + 7);
        }
        else if (Settings.getOrientation() == 3)
        {
            GameUtil.digitFont.drawClock(g, this.currentValue, this.panelX + 5, this.panelY - 7);

            if (Settings.mode != 2)
            {
                return;
            }

            GameUtil.digitFontAlt.drawClock(g, this.displayValue, this.panelX + 15, this.panelY - 7);
        }
    }

    public void drawLapCounter(Graphics g)
    {
        if (Settings.getOrientation() == 0)
        {
            // rank + 1 is right-aligned to end at gaugeX + 17 by subtracting its measured width.
            GameUtil.inFont.drawInt(g, this.rank + 1, this.gaugeX + 7 + 10 - GameUtil.inFont.measureNumber(this.rank + 1), this.gaugeY + 4);
            GameUtil.snFont.drawInt(g, this.lapCount, this.gaugeX + 23, this.gaugeY + 5);
            // The first clip shows a 5 by 7 slice at the image's origin. The second shows a 20 by
            // 7 window of the image placed 24 pixels to its left, so it shows image columns 24 to
            // 43.
            g.setClip(this.gaugeX + 20, this.gaugeY + 5, 5, 7);
            g.drawImage(this.pointerImage, this.gaugeX + 20, this.gaugeY + 5, 20);
            g.setClip(this.gaugeX + 16, this.gaugeY + 13, 20, 7);
            g.drawImage(this.pointerImage, this.gaugeX - 8, this.gaugeY + 13, 20);
        }
        else if (Settings.getOrientation() == 1)
        {
            GameUtil.lineFont.drawInt(g, this.rank + 1, this.gaugeX - 5, this.gaugeY + 7);
            GameUtil.snFont.drawInt(g, this.lapCount, this.gaugeX - 5, this.gaugeY + 23);
            g.setClip(this.gaugeX - 5 - 7, this.gaugeY + 20, 7, 5);
            g.drawImage(this.pointerImage, this.gaugeX - 5, this.gaugeY + 20, 24);
            g.setClip(this.gaugeX - 13 - 7, this.gaugeY + 16, 7, 20);
            g.drawImage(this.pointerImage, this.gaugeX - 13, this.gaugeY - 8, 24);
        }
        else if (Settings.getOrientation() == 3)
        {
            GameUtil.lineFont.drawInt(g, this.rank + 1, this.gaugeX + 5, this.gaugeY - 7);
            GameUtil.snFont.drawInt(g, this.lapCount, this.gaugeX + 5, this.gaugeY - 23);
            g.setClip(this.gaugeX + 5, this.gaugeY - 20 - 5 + 2, 7, 5);
            g.drawImage(this.pointerImage, this.gaugeX + 5, this.gaugeY - 20 + 2, 36);
            g.setClip(this.gaugeX + 13, this.gaugeY - 16 - 20, 7, 20);
            g.drawImage(this.pointerImage, this.gaugeX + 13, this.gaugeY + 8, 36);
        }
    }

    public void drawMessageText(Graphics g)
    {
        // The value uses the red font above 9 and the green font otherwise, and is centred with
        // inFont's measurement.
        if (this.messageTimer > 0.0F)
        {
            if (Settings.getOrientation() == 0)
            {
                (this.messageValue > 9 ? GameUtil.redInFont : GameUtil.greenInFont)
                    .drawSignedClock(g, this.messageValue, (this.screenWidth - GameUtil.inFont.measureSignedClock(this.messageValue)) / 2, g.getClipHeight() / 4);
            }
            else if (Settings.getOrientation() == 1)
            {
                (this.messageValue > 9 ? GameUtil.redInFont : GameUtil.greenInFont)
                    .drawSignedClock(g, this.messageValue, 3 * g.getClipWidth() / 4, (g.getClipHeight() - GameUtil.inFont.measureSignedClock(this.messageValue)) / 2);
            }
            else if (Settings.getOrientation() == 3)
            {
                (this.messageValue > 9 ? GameUtil.redInFont : GameUtil.greenInFont)
                    .drawSignedClock(g, this.messageValue, 1 * g.getClipWidth() / 4, (g.getClipHeight() + GameUtil.inFont.measureSignedClock(this.messageValue)) / 2);
            }
        }
    }

    public final void updateTimers(float elapsed)
    {
        // messageTimer stops decreasing once it reaches zero or below, while textTimer keeps
        // falling on every call.
        if (this.messageTimer > 0.0F)
        {
            this.messageTimer -= elapsed;
        }

        this.textTimer -= elapsed;
    }

    public void render(Graphics g)
    {
        // The tick product is brought down to whole steps and wrapped at 60. drawing the warning
        // only on even steps gives the blink. Example: 2000 ticks at rate 2 give step 4, so it
        // shows.
        int phase = (this.tickCounter * this.tickRate) / 1000 % 60;

        if (Settings.getOrientation() == 0)
        {
            if (this.blinkEnabled && this.warningImage != null && phase % 2 == 0)
            {
                g.drawImage(this.warningImage, (this.screenWidth - this.warningImage.getWidth()) / 2, 5, 20);
            }

            // Same layout as drawLapCounter but anchored at indicatorX/indicatorY and showing
            // rankDisplay and lapDisplay. This method uses a plain else, so any orientation other
            // than 0 and 1 takes the last branch.
            GameUtil.inFont.drawInt(g, this.rankDisplay + 1, this.indicatorX + 7 + 10 - GameUtil.inFont.measureNumber(this.rankDisplay + 1), this.indicatorY + 4);
            GameUtil.snFont.drawInt(g, this.lapDisplay, this.indicatorX + 23, this.indicatorY + 5);
            g.setClip(this.indicatorX + 20, this.indicatorY + 5, 5, 7);
            g.drawImage(this.pointerImage, this.indicatorX + 20, this.indicatorY + 5, 20);
            g.setClip(this.indicatorX + 16, this.indicatorY + 13, 19, 7);
            g.drawImage(this.pointerImage, this.indicatorX + 11, this.indicatorY + 13, 20);
        }
        else if (Settings.getOrientation() == 1)
        {
            if (this.blinkEnabled && this.warningImage != null && phase % 2 == 0)
            {
                g.drawImage(this.warningImage, this.screenWidth - 5, (this.screenHeight - this.warningImage.getHeight()) / 2, 24);
            }

            GameUtil.lineFont.drawInt(g, this.rankDisplay + 1, this.indicatorX - 5, this.indicatorY + 7);
            GameUtil.snFont.drawInt(g, this.lapDisplay, this.indicatorX - 5, this.indicatorY + 23);
            g.setClip(this.indicatorX - 5 - 7, this.indicatorY + 20, 7, 5);
            g.drawImage(this.pointerImage, this.indicatorX - 5, this.indicatorY + 20, 24);
            g.setClip(this.indicatorX - 13 - 7, this.indicatorY + 16, 7, 19);
            g.drawImage(this.pointerImage, this.indicatorX - 13, this.indicatorY + 11, 24);
        }
        else
        {
            if (this.blinkEnabled && this.warningImage != null && phase % 2 == 0)
            {
                g.drawImage(this.warningImage, 5, (this.screenHeight + this.warningImage.getHeight()) / 2, 36);
            }

            GameUtil.lineFont.drawInt(g, this.rankDisplay + 1, this.indicatorX + 5, this.indicatorY - 7);
            GameUtil.snFont.drawInt(g, this.lapDisplay, this.indicatorX + 5, this.indicatorY - 23);
            g.setClip(this.indicatorX + 5, this.indicatorY - 20 - 5 + 1, 7, 5);
            g.drawImage(this.pointerImage, this.indicatorX + 5, this.indicatorY - 20 + 1, 36);
            g.setClip(this.indicatorX + 13, this.indicatorY - 16 - 19, 7, 19);
            g.drawImage(this.pointerImage, this.indicatorX + 13, this.indicatorY - 11, 36);
        }
    }

    public final void drawCountdown(Graphics g)
    {
        // Runs updateLayout before drawing whenever the rotation has moved, so anchors and images
        // match it this frame.
        if (this.lastAngle != Settings.getRotation())
        {
            this.updateLayout();
        }

        if (this.countdownStep < 4)
        {
            // Example: countdownStep 1 shows "2". The rest of the HUD is skipped until the step
            // reaches 4.
            String str = String.valueOf(3 - this.countdownStep);

            if (Settings.getOrientation() == 0)
            {
                GameUtil.smallFont.drawString(
                    g,
                    str,
                    (GameUtil.viewWidth - GameUtil.smallFont.measureString(str)) / 2,
                    GameUtil.viewHeight / 3);
            }
            else if (Settings.getOrientation() == 1)
            {
                GameUtil.smallFont.drawString(
                    g,
                    str,
                    2 * GameUtil.viewWidth / 3,
                    (GameUtil.viewHeight - GameUtil.smallFont.measureString(str)) / 2);
            }
            else
            {
                GameUtil.smallFont.drawString(
                    g,
                    str,
                    GameUtil.viewWidth / 3,
                    (GameUtil.viewHeight + GameUtil.smallFont.measureString(str)) / 2);
            }

            return;
        }

        // In mode 0 nothing is drawn after the countdown.
        if (Settings.mode == 0)
        {
            return;
        }

        int clipX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();

        // -100 is the hidden marker, so the bar appears only once a tilt value has been set.
        if (this.tiltAngle > -100)
        {
            this.drawTiltBar(g);
        }

        this.drawRankIcon(g);
        this.drawExtras(g);
        this.drawLapCounter(g);

        // The tilt bar, clocks and lap counter change the clip, so the saved clip is restored
        // before render, and again after it because render also changes it.
        g.setClip(clipX, cY, cW, cH);
        this.render(g);

        g.setClip(clipX, cY, cW, cH);
        this.drawZoomGauge(g);
        this.drawMinimap(g);
        this.drawMessageText(g);

        // The message and its trailing glyph are centred together using messageExtraWidth, and the
        // glyph starts messageWidth past the text. In orientation 3 both positions are measured up
        // from the bottom.
        if (this.textTimer > 0.0F)
        {
            if (Settings.getOrientation() == 0)
            {
                GameUtil.mainFont.drawString(
                    g,
                    this.message,
                    (g.getClipWidth() - this.messageExtraWidth) / 2,
                    11);

                GameUtil.mainFont.drawBytes(
                     g,
                     GameUtil.getGlyph(198),
                     (g.getClipWidth() - this.messageExtraWidth) / 2 + this.messageWidth,
                     11);
            }
            else if (Settings.getOrientation() == 1)
            {
                GameUtil.mainFont.drawString(
                    g,
                    this.message,
                    g.getClipWidth() - 11,
                    (g.getClipHeight() - this.messageExtraWidth) / 2);

                GameUtil.mainFont.drawBytes(
                     g,
                     GameUtil.getGlyph(198),
                     g.getClipWidth() - 11,
                     (g.getClipHeight() - this.messageExtraWidth) / 2 + this.messageWidth);
            }
            else if (Settings.getOrientation() == 3)
            {
                GameUtil.mainFont.drawString(
                    g,
                    this.message,
                    11,
                    g.getClipHeight() - (g.getClipHeight() - this.messageExtraWidth) / 2);

                GameUtil.mainFont.drawBytes(
                     g,
                     GameUtil.getGlyph(198),
                     11,
                     g.getClipHeight() - ((g.getClipHeight() - this.messageExtraWidth) / 2 + this.messageWidth));
            }
        }
    }

    /**
     * Empty hook, called between the clocks and the lap counter, with the clip possibly changed by
     * the tilt bar.
     */
    public void drawExtras(Graphics g)
    {
    }

    public final void setMessage(String str)
    {
        // A space is appended before measuring, so the width includes the gap before the trailing
        // glyph.
        this.message = str + " ";
        this.messageWidth = GameUtil.mainFont.measureString(this.message);
        this.messageExtraWidth = this.messageWidth + GameUtil.mainFont.measureBytes(GameUtil.getGlyph(198));
        this.textTimer = 2.0F;
    }
}
