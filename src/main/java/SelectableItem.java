/*
 * A WrappedText menu entry that sets a selected flag when confirmed by key or touched by pointer.
 * The owning menu code polls that flag and must call deselect after acting on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu text item that can be selected with a key or the pointer.
 */
public class SelectableItem extends WrappedText
{
   public boolean selected = false;

   public SelectableItem(Widget parent, int pX, int pY, int textID, ImageFont f)
    {
       super(parent, pX, pY, textID, f);

       enabled = true;
    }

   public void paint(Graphics g, int maxWidth, int maxHeight)
    {
       super.paint(g, maxWidth, maxHeight);
    }

   public final boolean handleKey(int key)
    {
	   // An inactive item takes no keys. Confirm keys and right select it, while up and down clear
	   // its focus and still report the key as handled.
	   if (!isActive()) return false;
        
       if ((GameUtil.mapKey(key) == -5
          || (GameUtil.mapKey(key) == -6)
          || (GameUtil.mapGameAction(key) == Canvas.RIGHT))
          || (GameUtil.mapGameAction(key) == Canvas.FIRE))
       {
          select();
          return true;
       }
       else if (GameUtil.mapGameAction(key) == Canvas.UP
          || GameUtil.mapGameAction(key) == Canvas.DOWN)
       {
          setFocused(false);
          return true;
       }
       return false;
    }

   public final void select()
    {
       selected = true;
    }

   public final void deselect()
    {
       selected = false;
    }

   /**
    * Type 0 is the value for which GameScreen shows the life icon in the HUD.
    */
   public final int getType()
    {
      return 0;
    }

   public final boolean contains(int x, int y)
   {
      if (super.contains(x, y))
      {
         select();
         return true;
      }
      return false;
   }
}
