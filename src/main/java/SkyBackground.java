/*
 * Puts a sky image for the current level and orientation, turned by a multiple of 90 degrees, into
 * an M3G Background that render clears each frame with. loadImage uses the shared static cache
 * when it holds that slot; otherwise buildImage reads, rotates and converts the file, and the
 * result is cached. render loads again when the global rotation no longer matches, then
 * cropBackground moves the crop window from the sky node's X and Y so the image scrolls with the
 * view.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;

/**
 * The background layer showing the rotated, scrolling sky image.
 */
public final class SkyBackground extends SceneLayer
{
   /**
    * Width of the rotated image; the crop for quarter turn 1 is measured from it.
    */
   private int width = 0;
   private String imagePath = null;

   /**
    * Both record the orientation last applied; render compares rotationDegrees with Settings to
    * decide whether to load again.
    */
   private int quarterTurns = 0;
   private int rotationDegrees = 0;

   /**
    * Static, so it is shared by every instance. It holds one image per level and quarter turn,
    * indexed by Settings.currentLevel * 4 + Settings.getOrientation().
    */
   private static Image2D [] imageCache = null;

   /** Creates the sky background. */
   public SkyBackground()
   {
      // The color is set before loading, so if loading throws, the exception is printed and the
      // layer still clears to this color.
      super.background.setColor(Settings.colorA);
      
      try
	  {
         loadImage(Settings.backgroundImage);
      }
      catch (Exception e)
	  {
         System.err.println(e.toString());
      }
   }

   private void loadImage(String path)
   {
      if (Settings.isImageCacheEnabled()
         && imageCache == null)
      {
         // Allocated once with four slots per entry in backgroundFiles; for example level 2 in
         // orientation 3 uses slot 11.
         imageCache = new Image2D[Settings.backgroundFiles.length * 4];
      }

      int slot = Settings.currentLevel * 4 + Settings.getOrientation();
      if (Settings.isImageCacheEnabled()
         && imageCache[slot] != null)
      {
         Image2D image = imageCache[slot];
         super.background.setImage(image);

         // Even orientations tile across and border vertically with a 64 by 400 crop; odd
         // orientations swap both the axes and the crop size.
         if (Settings.getOrientation() % 2 == 0) 
		 {
            super.background.setImageMode(Background.REPEAT,
               Background.BORDER);
            super.background.setCrop(65, 0, 64, 400);
         } 
		 else
		 {
            super.background.setImageMode(
               Background.BORDER,
               Background.REPEAT);
            super.background.setCrop(0, 65, 400, 64);
         }

         // A cache hit sets the same fields buildImage would, so cropping and the reload check
         // behave the same.
         rotationDegrees = Settings.getOrientation() * 90;
         quarterTurns = Settings.getOrientation();

         width = image.getWidth();
      }
      else
      {
         this.imagePath = path;
         Image2D image = buildImage();

         // If buildImage failed it returns null, the slot stays empty, and the next load tries the
         // file again.
         if (Settings.isImageCacheEnabled())
         {
            imageCache[slot] = image;
         }
      }

      System.gc();
   }

   private Image2D buildImage()
   {
      // Returns null without touching the background when no path is set or the slot is already
      // filled.
      if (imagePath == null) return null;

      if (Settings.isImageCacheEnabled()
         && imageCache[Settings.currentLevel * 4 + Settings.getOrientation()] != null)
      {
         return null;
      }

      Image2D image = null;

      try 
	  {
         InputStream stream = ResourceArchive.open(imagePath);
         Image mutable = Image.createImage(stream);
         stream.close();

         // With rotationDegrees at 0, the turn is just orientation * 90 mod 360; orientation 3
         // gives 270.
         rotationDegrees = 0;
         quarterTurns = 0;

         mutable = GameUtil.rotateImage(mutable,
            (Settings.getOrientation() * 90 -
               rotationDegrees + 360) % 360);

         // Taken after rotation, so for odd orientations this is the original height.
         width = mutable.getWidth();

         rotationDegrees = Settings.getOrientation() * 90;
         quarterTurns = Settings.getOrientation();

         // image is added to background here
         image = new Image2D(Image2D.RGB, mutable);

         super.background.setImage(image);

         if (Settings.getOrientation() % 2 == 0) 
		 {
            super.background.setImageMode(Background.REPEAT,
               Background.BORDER);
            super.background.setCrop(65, 0, 64, 400);
         } 
		 else 
		 {
            super.background.setImageMode(
               Background.BORDER,
               Background.REPEAT);
            super.background.setCrop(0, 65, 400, 64);
         }
      } 
	  catch (IOException ioe)
	  {
         // ignore
      }

      // An IOException is dropped here, so the method returns null and the background keeps its
      // previous image.
      System.gc();

      return image;
   }

   private Background cropBackground(SceneNode skySphere)
   {
      // Otherwise the crop set at load time stays as it is.
      if (SceneNode.isEnabled() && Settings.variant == 0)
	  {
         if (quarterTurns % 2 == 0) 
		 {
            // For example, sky X of 90 gives 128 - 64 = 64 across, and sky Y of 10 gives 40 - 25 -
            // 5 = 10 down.
            super.background.setCrop(
               128 - (int) (256 * (skySphere.getX() / 360f)),
               40 - (int) (skySphere.getY() * (2.5f)) - 5,
               64, 240);
         }
		 else if (quarterTurns == 1) 
		 {
            // Quarter turn 1 measures its horizontal offset from the right edge of the image, and
            // the sky X moves the crop vertically.
            super.background.setCrop(
               width - (35 - (int) (skySphere.getY() * (2.5f))) - 240,
               128 - (int) (256 * (skySphere.getX() / 360f)),
               240, 64);
         } 
		 else 
		 {
            // Any other odd quarter turn mirrors the turn-1 case: the offset is taken from the
            // left edge and the sky X term is added instead of subtracted.
            super.background.setCrop(
               35 - (int) (skySphere.getY() * (2.5f)),
               128 + (int) (256 * (skySphere.getX() / 360f)),
               240, 64);
         }
      }
      return super.background;
   }

   public final void render(Renderer3D ren3D, SceneNode skySphere)
   {
      // The image is loaded again, from the cache or the file, when the global rotation differs
      // from the one last applied, except in state 25.
      if (rotationDegrees != Settings.getRotationDegrees()
          && GameScreen3.gameState != 25)
	  {
         loadImage(Settings.backgroundImage);
      }
      // The crop is recalculated every frame before the background clears the frame.
      ren3D.clear(cropBackground(skySphere));
   }
}
