/*
 * Lazily built single HUD strip with five component slots. Both paintStatic and getInstance call
 * initialize on first use; it creates the strip at full view width and 28 pixels high, cuts the
 * icons from one image and places the life icon in slot 0 and the time icon in slot 2. Each paint
 * renumbers the occupied slots and then draws them in index order. The strip consumes no keys and
 * reports type -1.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudOverlay extends Widget
{
    /**
     * Index in this array is the slot number that paint passes to setSlot; a null entry is an
     * empty slot and is skipped.
     */
    public Component slots[] = {
        null, null, null, null, null
    };
    private static HudOverlay instance = null;
    public static RotatedImage lifeIcon = null;
    public static RotatedImage timeIcon = null;
    public static RotatedImage scoreIcon = null;
    public static RotatedImage speedIcon = null;

    private HudOverlay(int x, int y, int width, int height)
    {
        super(null, x, y, width, height);
    }

    /**
     * The component is stored even when null, so passing null empties slot 0; layoutAt gets the
     * slot index as a byte plus the vertical offset.
     */
    public final void setFirstItem(Component component, int offsetY)
    {
        if(component != null)
            component.layoutAt((byte)0, offsetY);
        slots[0] = component;
    }

    public final void setThirdItem(Component component, int offsetY)
    {
        if(component != null)
            component.layoutAt((byte)2, offsetY);
        slots[2] = component;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        // Slot indices are reassigned on every paint before drawing, and everything is drawn 12
        // pixels above offsetY.
        if(slots[0] != null)
            slots[0].setSlot((byte)0);
        if(slots[1] != null)
            slots[1].setSlot((byte)1);
        if(slots[2] != null)
            slots[2].setSlot((byte)2);
        if(slots[3] != null)
            slots[3].setSlot((byte)3);
        if(slots[4] != null)
            slots[4].setSlot((byte)4);
        // Drawing goes from slot 0 to 4, so a later slot paints over an earlier one where they
        // overlap.
        for(byte slot = 0; slot < 5; slot++)
            if(slots[slot] != null)
                slots[slot].paint(graphics, offsetX, offsetY - 12);

    }

    /**
     * Returning false leaves every key for other handlers.
     */
    public final boolean handleKey(int keyCode)
    {
        return false;
    }

    public final int getType()
    {
        return -1;
    }

    public static void paintStatic(Graphics graphics, int x, int y)
    {
        if(instance == null)
            initialize();
        instance.paint(graphics, x, y);
    }

    public static void initialize()
    {
        instance = new HudOverlay(0, 0, GameUtil.viewWidth, 28);
        try
        {
            // Each icon is taken by index from the same image; index 2 is not used.
            Image image = Image.createImage(ResourceArchive.open("/images/i.png"));
            lifeIcon = new RotatedImage(instance, image, 0);
            timeIcon = new RotatedImage(instance, image, 1);
            scoreIcon = new RotatedImage(instance, image, 3);
            speedIcon = new RotatedImage(instance, image, 4);
        }
        catch(IOException ioexception) { }
        // The offsets -6 and -7 shift the two icons vertically relative to the strip's own
        // 12-pixel lift in paint.
        instance.setFirstItem(lifeIcon, -6);
        instance.setThirdItem(timeIcon, -7);
    }

    public static HudOverlay getInstance()
    {
        if(instance == null)
            initialize();
        return instance;
    }
}
