/*
 * Static helpers for the game's MIDP canvas: font and UI text loading, key code translation, and
 * image and drawing utilities. initialize has to run first, since keyName, getGlyph and loadUi
 * read mainFont, digitGlyphs and uiText, and mapKey, isDialKey and mapGameAction branch on the
 * inputLayout that detectKeyLayout sets. toKeyCode folds device and ASCII codes into internal
 * codes (-3000 to -3011 for dial keys, 35 to 39 for directions and unmapped keys), which keyName
 * and getGlyph turn back into text. rotateImage and mirrorImage rebuild images pixel by pixel, and
 * pickRotated and pickSigned choose a signed coordinate for a quarter-turn count.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameUtil
{
	// Avalible defined font
    public static Plane scratchPlane = new Plane(0, 0, 0, 0);
    public static ImageFont mainFont = null;
    public static ImageFont smallFont = null;
    public static ImageFont digitFont = null;
    public static ImageFont digitFontAlt = null;
    public static ImageFont snFont = null;
    public static ImageFont n2Font = null;
    public static ImageFont inFont = null;
    public static ImageFont italicFont = null;
    public static ImageFont greenInFont = null;
    public static ImageFont redInFont = null;
    public static ImageFont lineFont = null;
    public static ImageFont laFont = null;
    public static ImageFont smFont = null;
    public static ImageFont smlFont = null;
    public static ImageFont largeFont = null;
    public static ImageFont largeRedFont = null;
    public static ImageFont largeSmallFont = null;
    public static ImageFont blackFont = null;
    public static ImageFont countdownFont = null;
    public static int fadeStart = 230;
    public static int fadeEnd = 225;
    public static int fontGap = 3;
    public static ByteTable uiText = null;
    /**
     * Starts at 0; detectKeyLayout resets it to -1 and sets 0, 1 or 2 when a probe matches.
     */
    private static int inputLayout = 0;
    public static final String[] overlayImagePaths = {"/images/be.png", "/images/bf.png"};
    public static Canvas canvas = null;
    /**
     * Indexed by Settings.getLanguage() in loadUi.
     */
    public static final String[] uiDataPaths =
    {
        "/ui/ui.txt"
    };
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int fontScale = 1;
    /**
     * Twelve placeholders that loadDigitGlyphs replaces: indexes 0 to 9 hold the digits, 10 holds
     * '#' and 11 holds '*', matching codes -3000 to -3011.
     */
    public static byte[][] digitGlyphs = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
    
    
    /**
     * Reads four bytes big-endian; (b + 256) % 256 turns each signed byte into 0 to 255. Example:
     * bytes 1, 2, 3, 4 give 16909060, and four bytes of -1 wrap to -1.
     */
    public static int readInt(byte[] table,
                              int start)
    {
        int i = 0;

        i = (table[start] + 256) % 256;
        i = (table[start + 1] + 256) % 256 + (i << 8);
        i = (table[start + 2] + 256) % 256 + (i << 8);
        i = (table[start + 3] + 256) % 256 + (i << 8);

        return i;
    }
    
    /**
     * Needs mainFont, so it runs only after initialize has built that font.
     */
    private static void loadDigitGlyphs()
    {
        digitGlyphs[0] = mainFont.toBytes("0");
        digitGlyphs[1] = mainFont.toBytes("1");
        digitGlyphs[2] = mainFont.toBytes("2");
        digitGlyphs[3] = mainFont.toBytes("3");
        digitGlyphs[4] = mainFont.toBytes("4");
        digitGlyphs[5] = mainFont.toBytes("5");
        digitGlyphs[6] = mainFont.toBytes("6");
        digitGlyphs[7] = mainFont.toBytes("7");
        digitGlyphs[8] = mainFont.toBytes("8");
        digitGlyphs[9] = mainFont.toBytes("9");
        digitGlyphs[10] = mainFont.toBytes("#");
        digitGlyphs[11] = mainFont.toBytes("*");
        return;
    }
    
    
    /**
     * Fonts are built before the steps that use them: digit glyphs come from mainFont, and loadUi
     * also reads mainFont. An IOException stops the sequence and is only printed, so later fields
     * keep their previous values.
     */
    public static void initialize(Canvas canvas)
    {
        try
        {
            GameUtil.canvas = canvas;
            CharTable fontTab = new CharTable("/fonts/font.tab");
            mainFont = new ImageFont("/fonts/font", fontTab, 0);
            laFont = new ImageFont("/fonts/la", fontTab, -1);
            blackFont = new ImageFont("/fonts/black", fontTab, -1);
            digitFont = new GlyphFont("/fonts/n0", 7, 7, 7);
            digitFontAlt = new GlyphFont((GlyphFont) digitFont);
            digitFontAlt.tintImage(-24416, true);
            countdownFont = new GlyphFont("/fonts/n3", 14, 13, 9);
            n2Font = new GlyphFont("/fonts/n2", 6, 11, 8);
            CharTable inFontTab = new CharTable("/fonts/in.tab");
            inFont = new ImageFont("/fonts/in", inFontTab, 0);
            inFont.baseOffset = 2;
            redInFont = new ImageFont(inFont);
            greenInFont = new ImageFont(inFont);
            redInFont.tintImage(-65536, true);
            greenInFont.tintImage(-16711936, true);
            CharTable smFontTab = new CharTable("/fonts/font.tab");
            smFont = new ImageFont("/fonts/sm", smFontTab, 1);
            smlFont = new ImageFont("/fonts/sml", smFontTab, 1);
            lineFont = new DigitKeyMapper("/fonts/ln", 12, 11, 8);
            CharTable sFontTab = new CharTable("/fonts/s.tab");
            smallFont = new ImageFont("/fonts/s", sFontTab, 0);
            CharTable itFontTab = new CharTable("/fonts/it.tab");
            italicFont = new ImageFont("/fonts/it", itFontTab, 0);
            snFont = new ImageFont("/fonts/sn", itFontTab, 0);
            CharTable lgFontTab = new CharTable("/fonts/lg.tab");
            // Canvases wider than 200 pixels get the larger font files; narrower ones get the
            // smaller files with a smaller spacing value.
            largeFont = canvas.getWidth() > 200 ? new ImageFont("/fonts/lg", lgFontTab, -12) : new ImageFont("/fonts/lgs", lgFontTab, -6);
            CharTable lrFontTab = new CharTable("/fonts/lr.tab");
            ImageFont lrsFont = null;

            if (canvas.getWidth() > 200)
            {
                largeRedFont = new ImageFont("/fonts/lr", lrFontTab, -12);
                lrsFont = new ImageFont("/fonts/lrs", lrFontTab, -6);
            }
            else
            {
                // On narrow canvases one font object serves as both largeRedFont and
                // largeSmallFont.
                largeRedFont = new ImageFont("/fonts/lrs", lrFontTab, -6);
                lrsFont = largeRedFont;
            }

            largeSmallFont = lrsFont;
            loadDigitGlyphs();
            detectKeyLayout(canvas);
            loadUi(Settings.getLanguage());
            Settings.applySettings();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public static int getMaxLength()
    {
        // A constant limit of 128 with no dependence on state.
        return 128;
    }
    
    /**
     * Internal dial codes -3000 to -3011 become their digit or symbol directly; codes 35 to 39 are
     * read as UI text rows through getGlyph. Example: toKeyCode(50) gives -3002, which is shown as
     * "2".
     */
    public static String keyName(int keyCode)
    {
        String result = "";

        if (keyCode == -3000)
        {
            result = "0";
        }
        else if (keyCode == -3001)
        {
            result = "1";
        }
        else if (keyCode == -3002)
        {
            result = "2";
        }
        else if (keyCode == -3003)
        {
            result = "3";
        }
        else if (keyCode == -3004)
        {
            result = "4";
        }
        else if (keyCode == -3005)
        {
            result = "5";
        }
        else if (keyCode == -3006)
        {
            result = "6";
        }
        else if (keyCode == -3007)
        {
            result = "7";
        }
        else if (keyCode == -3008)
        {
            result = "8";
        }
        else if (keyCode == -3009)
        {
            result = "9";
        }
        else if (keyCode == -3010)
        {
            result = "#";
        }
        else if (keyCode == -3011)
        {
            result = "*";
        }
        else if (keyCode == 35)
        {
            result = mainFont.bytesToString(getGlyph(35));
        }
        else if (keyCode == 36)
        {
            result = mainFont.bytesToString(getGlyph(36));
        }
        else if (keyCode == 37)
        {
            result = mainFont.bytesToString(getGlyph(37));
        }
        else if (keyCode == 38)
        {
            result = mainFont.bytesToString(getGlyph(38));

            // In layout 2 the left and right rows get an "/A" or "/B" suffix, and the two suffixes
            // swap between rotation 1 and rotation 3.
            if (GameUtil.getKeyLayout() == 2)
            {
                if (Settings.rotation == 1)
                {
                    result = result + "/A";
                }
                else if (Settings.rotation == 3)
                {
                    result = result + "/B";
                }
            }
        }
        else if (keyCode == 39)
        {
            result = mainFont.bytesToString(getGlyph(39));

            if (GameUtil.getKeyLayout() == 2)
            {
                if (Settings.rotation == 1)
                {
                    result = result + "/B";
                }
                else if (Settings.rotation == 3)
                {
                    result = result + "/A";
                }
            }
        }
        else if (keyCode == 0)
        {
            result = "";
        }
        else
        {
            // Any other code falls back to the canvas key name in upper case.
            result = canvas.getKeyName(keyCode).toUpperCase();
        }

        return result;
    }
    
    public static byte[] getGlyph(int keyCode)
    {
        if (keyCode == -3000)
        {
            return digitGlyphs[0];
        }
        else if (keyCode == -3001)
        {
            return digitGlyphs[1];
        }
        else if (keyCode == -3002)
        {
            return digitGlyphs[2];
        }
        else if (keyCode == -3003)
        {
            return digitGlyphs[3];
        }
        else if (keyCode == -3004)
        {
            return digitGlyphs[4];
        }
        else if (keyCode == -3005)
        {
            return digitGlyphs[5];
        }
        else if (keyCode == -3006)
        {
            return digitGlyphs[6];
        }
        else if (keyCode == -3007)
        {
            return digitGlyphs[7];
        }
        else if (keyCode == -3008)
        {
            return digitGlyphs[8];
        }
        else if (keyCode == -3009)
        {
            return digitGlyphs[9];
        }
        else if (keyCode == -3010)
        {
            return digitGlyphs[10];
        }
        else
        {
            // Codes outside the dial range are used directly as row indexes into uiText.
            return keyCode == -3011 ? digitGlyphs[11] : uiText.getRow(keyCode);
        }
    }
    
    
    public static void detectKeyLayout(Canvas iCanvas)
    {
        // The probes run in the order 0, 2, 1, so a later match overrides an earlier one, and -1
        // remains if none match.
        inputLayout = -1;

        // Layout 0: the game actions of key codes -5 to -1.
        try
        {
            // Checks that these codes report the MIDP actions FIRE (8), UP (1), DOWN (6), LEFT (2)
            // and RIGHT (5); getGameAction throws IllegalArgumentException for codes the device
            // does not know.
            if (iCanvas.getGameAction(-5) == 8
                    && iCanvas.getGameAction(-1) == 1
                    && iCanvas.getGameAction(-2) == 6
                    && iCanvas.getGameAction(-3) == 2
                    && iCanvas.getGameAction(-4) == 5)
            {
                inputLayout = 0;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Not this layout.
        }

        // Layout 2: another set of key codes.
        try
        {
            if (iCanvas.getGameAction(-20) == 8
                    && iCanvas.getGameAction(-1) == 1
                    && iCanvas.getGameAction(-6) == 6
                    && iCanvas.getGameAction(-2) == 2
                    && iCanvas.getGameAction(-5) == 5)
            {
                inputLayout = 2;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Not this layout.
        }

        // Layout 1: a third set of key codes.
        try
        {
            if (iCanvas.getGameAction(-26) == 8
                    && iCanvas.getGameAction(-59) == 1
                    && iCanvas.getGameAction(-60) == 6
                    && iCanvas.getGameAction(-61) == 2
                    && iCanvas.getGameAction(-62) == 5)
            {
                inputLayout = 1;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Not this layout.
        }
    }

    public static int getKeyLayout()
    {
        return inputLayout;
    }

    public static int mapKey(int keyCode)
    {
        // Codes -201 to -203, backspace (8) and Enter (13 or 10) map the same in every layout; the
        // rest depend on inputLayout.
        if (keyCode == -201)
        {
            return -5;
        }
        else if (keyCode == -202)
        {
            return -6;
        }
        else if (keyCode == -203)
        {
            return -7;
        }
        else if (keyCode == 8)
        {
            return -8;
        }
        else if (keyCode != 13 && keyCode != 10)
        {
            if (getKeyLayout() == 0)
            {
                // Layout 0
                switch (keyCode)
                {
                    case -204:
                    case -16:
                    case -8:
                        return -8;
                    case -203:
                    case -7:
                        return -7;
                    case -202:
                    case -6:
                        return -6;
                    case -15:
                    case -4:
                        return -4;
                    case -14:
                    case -5:
                        return -5;
                    case -11:
                        return -11;
                    case -3:
                        return -3;
                    case -2:
                        return -2;
                    case -1:
                        return -1;
                    default:
                        // Unknown keys give Integer.MAX_VALUE, which toKeyCode turns into 35.
                        return Integer.MAX_VALUE;
                }
            }
            else if (getKeyLayout() == 1)
            {
                // Layout 1
                switch (keyCode)
                {
                    case -62:
                        return -4;
                    case -61:
                        return -3;
                    case -60:
                        return -2;
                    case -59:
                        return -1;
                    case -26:
                        return -5;
                    case -4:
                        return -7;
                    case -1:
                        return -6;
                    default:
                        return Integer.MAX_VALUE;
                }
            }
            else if (getKeyLayout() == 2)
            {
                // Layout 2
                switch (keyCode)
                {
                    case -22:
                    case 22:
                        return -7;
                    case -21:
                    case 21:
                        return -6;
                    case -20:
                        return -5;
                    case -6:
                        return -2;
                    case -5:
                        return -4;
                    case -2:
                        return -3;
                    case -1:
                        return -1;
                    default:
                        return Integer.MAX_VALUE;
                }
            }
            else
            {
                // Default
                if (keyCode == -255)
                {
                    return -5;
                }
                else
                {
                    return keyCode == -254 ? -7 : Integer.MAX_VALUE;
                }
            }
        }
        else
        {
            return -4;
        }
    }
    
    private static int remapDirection(int gameAction)
    {
        // Orientation 1 turns UP to LEFT, LEFT to DOWN, RIGHT to UP and DOWN to RIGHT; orientation
        // 3 is the inverse. FIRE and other actions pass through unchanged, as do all actions in
        // other orientations.
        if (Settings.getOrientation() == 1)
        {
            switch (gameAction)
            {
                case 1:
                    gameAction = 2;
                    break;
                case 2:
                    gameAction = 6;
                    break;
                case 5:
                    gameAction = 1;
                    break;
                case 6:
                    gameAction = 5;
            }
        }
        else if (Settings.getOrientation() == 3)
        {
            switch (gameAction)
            {
                case 1:
                    gameAction = 5;
                    break;
                case 2:
                    gameAction = 1;
                    break;
                case 5:
                    gameAction = 6;
                    break;
                case 6:
                    gameAction = 2;
            }
        }

        return gameAction;
    }
    
    public static boolean isDialKey(int keyCode)
    {
        // True for -14 and -15 in layout 0, for Enter codes and 1000 to 1002, and for key codes
        // whose low 16 bits are '0' to '9', '*' or '#'.
        if (keyCode != -15 && keyCode != -14 || inputLayout != 0)
        {
            if (keyCode != 10 && keyCode != 13 && keyCode != 1002 && keyCode != 1000 && keyCode != 1001)
            {
                char keyChar = (char)keyCode;

                if ((keyChar < '0' || keyChar > '9') && keyChar != '*' && keyChar != '#')
                {
                    return false;
                }
            }
        }

        return true;
    }
    
    public static int mapGameAction(int keyCode)
    {
        // Layout 0 treats -14 as RIGHT and -15 as FIRE, and each fixed code below is passed
        // through remapDirection like a canvas action.
        if ((keyCode == -14 || keyCode == -15) && inputLayout == 0)
        {
            return keyCode == -14 ? remapDirection(5) : remapDirection(8);
        }
        else if (keyCode == 10 || keyCode == 13 || keyCode == 1001)
        {
            return remapDirection(8);
        }
        else if (keyCode == 1000)
        {
            return remapDirection(2);
        }
        else if (keyCode == 1002)
        {
            return remapDirection(5);
        }
        else if (keyCode == 1003)
        {
            return remapDirection(6);
        }
        else if (keyCode == 1004)
        {
            return remapDirection(1);
        }

        try
        {
            // Codes below -127 return -127 without remapping, and a code the canvas rejects
            // returns 127.
            if (keyCode < -127)
            {
                return -127;
            }

            return remapDirection(canvas.getGameAction(keyCode));
        }
        catch (Exception e)
        {
            return 127;
        }
    }
    
    public static void loadUi(byte uiIndex)
    {
        // The language is stored first because the path lookup below reads it back through
        // Settings.
        Settings.setLanguage(uiIndex);

        // The first call creates the table; later calls reload the same object, so references to
        // uiText stay valid.
        if (uiText == null)
        {
            String uiTextPath = uiDataPaths[Settings.getLanguage()];
            uiText = new ByteTable(uiTextPath, mainFont);
        }
        else
        {
            uiText.load(uiDataPaths[Settings.getLanguage()], mainFont);
        }
    }
    
    public static void setViewSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
    }
    
    
    /**
     * ASCII '0' to '9' (48 to 57) become -3000 to -3009, '#' becomes -3010 and '*' becomes -3011.
     * Integer.MAX_VALUE becomes 35, and the MIDP actions UP, DOWN, LEFT and RIGHT become 36 to 39.
     * Other codes pass unchanged, so applying the method twice turns a result of 35 into -3010.
     */
    public static int toKeyCode(int keyCode)
    {
        if (keyCode == 48)
        {
            return -3000;
        }
        else if (keyCode == 49)
        {
            return -3001;
        }
        else if (keyCode == 50)
        {
            return -3002;
        }
        else if (keyCode == 51)
        {
            return -3003;
        }
        else if (keyCode == 52)
        {
            return -3004;
        }
        else if (keyCode == 53)
        {
            return -3005;
        }
        else if (keyCode == 54)
        {
            return -3006;
        }
        else if (keyCode == 55)
        {
            return -3007;
        }
        else if (keyCode == 56)
        {
            return -3008;
        }
        else if (keyCode == 57)
        {
            return -3009;
        }
        else if (keyCode == 35)
        {
            return -3010;
        }
        else if (keyCode == 42)
        {
            return -3011;
        }
        else if (keyCode == Integer.MAX_VALUE)
         {
             return 35;
         }
        else if (keyCode == 1)
         {
             return 36;
         }
        else if (keyCode == 6)
         {
             return 37;
         }
        else if (keyCode == 2)
         {
             return 38;
         }
        else
        {
            return keyCode == 5 ? 39 : keyCode;
        }
    }
    
    public static Image rotateImage(Image iImage, int rotation)
    {
        // Angles other than 90, 180 and 270 return the same Image object.
        if (rotation == 0)
        {
            return iImage;
        }
        else if (rotation != 180 && rotation != 90 && rotation != 270)
        {
            return iImage;
        }
        else
        {
            int imgWidth = iImage.getWidth();
            int imgHeight = iImage.getHeight();
            int[] rowPixels = new int[imgWidth];
            int[] rotatedPixels = new int[imgWidth * imgHeight];
            Image newImage = null;
            int readX = 0;

            for (int readY = 0; readY < imgHeight; ++readY)
            {
                // Only one row is fetched at a time, so only the row buffer and the full output
                // array are held.
                iImage.getRGB(rowPixels, 0, imgWidth, 0, readY, imgWidth, 1);

                for (readX = 0; readX < imgWidth; ++readX)
                {
                    int writeX;
                    int writeY;

                    // 90 sends (x, y) to (h-1-y, x) in an image h wide. Example: in a 3 by 2
                    // image, pixel (0, 0) lands at (1, 0), the top right of the 2 by 3 result.
                    if (rotation == 90)
                    {
                        writeX = imgHeight - readY - 1;
                        writeY = readX;
                        rotatedPixels[writeX + writeY * imgHeight] = rowPixels[readX];
                    }
                    else if (rotation == 270)
                    {
                        writeX = readY;
                        writeY = imgWidth - readX - 1;
                        rotatedPixels[writeX + writeY * imgHeight] = rowPixels[readX];
                    }
                    else
                    {
                        // 180 degrees keeps the size and reverses both axes.
                        writeX = imgWidth - readX - 1;
                        writeY = imgHeight - readY - 1;
                        rotatedPixels[writeX + writeY * imgWidth] = rowPixels[readX];
                    }
                }
            }

            rowPixels = null;
            
            // Quarter turns swap width and height in the result.
            if (rotation == 90 || rotation == 270)
            {
                newImage = Image.createRGBImage(rotatedPixels, imgHeight, imgWidth, true);
            }
            else
            {
                newImage = Image.createRGBImage(rotatedPixels, imgWidth, imgHeight, true);
            }

            rotatedPixels = null;

            // References are cleared before the optional collection so the large pixel arrays can
            // be freed.
            if (!Settings.gcDisabled)
            {
                System.gc();
            }

            
            return newImage;
        }
    }
    public static Image mirrorImage(Image iImage)
    {
        int imgWidth = iImage.getWidth();
        int imgHeight = iImage.getHeight();
        int[] rowPixels = new int[imgWidth];
        int[] mirroredPixels = new int[imgWidth * imgHeight];
        Image newImage = null;
        int readX = 0;

        for (int readY = 0; readY < imgHeight; ++readY)
        {
            iImage.getRGB(rowPixels, 0, imgWidth, 0, readY, imgWidth, 1);

            for (readX = 0; readX < imgWidth; ++readX)
            {
                // Pixels equal to -16777216 are written as 0, which createRGBImage with alpha
                // processing treats as fully transparent; all others are copied to the mirrored
                // column.
                if (rowPixels[readX] != -16777216)
                {
                    mirroredPixels[readY * imgWidth + imgWidth - readX - 1] = rowPixels[readX];
                }
                else
                {
                    mirroredPixels[readY * imgWidth + imgWidth - readX - 1] = 0;
                }
            }
        }

        rowPixels = null;
        newImage = Image.createRGBImage(mirroredPixels, imgWidth, imgHeight, true);
        mirroredPixels = null;

        if (!Settings.gcDisabled)
        {
            System.gc();
        }

        return newImage;
    }
    
    public static void drawGradient(Graphics iGraphics,
    		int x, 
    		int y, 
    		int width,
    		int height, 
    		int startColor, 
    		int endColor, 
    		boolean vertical)
	{
	    // Components come from division and remainder, so colors are read as non-negative 0xRRGGBB
	    // values.
	    int startBlue = startColor % 256;
	    int startGreen = startColor / 256 % 256;
	    int startRed = startColor / 256 / 256 % 256;
	    
	    int endBlue = endColor % 256;
	    int endGreen = endColor / 256 % 256;
	    int endRed = endColor / 256 / 256 % 256;
	    
	    for (int step = 0; step < (vertical ? height : width); ++step)
	    {
	        // The ratio runs from 0 to just under 1, so the last line stops short of endColor.
	        // Example: height 4 from blue 0 to 255 gives blue values 0, 63, 127 and 191.
	        float ratio = (float) step / (vertical ? height : width);
	        iGraphics.setColor(startRed + (int) (ratio * (endRed - startRed)),
	                           startGreen + (int) (ratio * (endGreen - startGreen)),
	                           startBlue + (int) (ratio * (endBlue - startBlue)));
	
	        if (vertical)
	        {
	            // Each step draws one line across the area, and a width or height of 0 draws
	            // nothing.
	            iGraphics.drawLine(x, y + step, x + width, y + step);
	        }
	        else
	        {
	            iGraphics.drawLine(x + step, y, x + step, y + height);
	        }
	    }
	
	    return;
	}
    
    public static float pickRotated(float quarterTurns, float x, float y)
    {
        // Adding 4 before the remainder maps -4 to -1 into 0 to 3; values below -4 stay negative
        // and, like fractions, return x. Example: 5 becomes 1 and returns y.
        quarterTurns = (quarterTurns + 4.0F) % 4.0F;

        if (quarterTurns == 1.0F)
        {
            return y;
        }
        else if (quarterTurns == 2.0F)
        {
            return -x;
        }
        else if (quarterTurns == 3.0F)
        {
            return -y;
        }
        else
        {
            return x;
        }
    }
    
    public static float pickSigned(float quarterTurns, float x, float y)
    {
        // No normalisation here: 1 gives -x, 2 gives -y, 3 gives x, and any other value, 0
        // included, gives y.
        return quarterTurns == 1.0F ? -x : (quarterTurns == 2.0F ? -y : (quarterTurns == 3.0F ? x : (float) y));
    }
}
