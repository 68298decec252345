/*
 * A fixed-width font whose glyphs sit side by side in one image strip, loaded from name plus
 * ".png", with glyph n at x = heightCode * n and y = 0. Each glyph is heightCode pixels wide and
 * moves the pen by widthCode, whatever the glyph. The copy constructor takes the sizes and
 * lastAngle from its source. Both constructors set spacing to 0 and call updateRotation last.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GlyphFont extends ImageFont
{

    public GlyphFont(String name, int heightCode, int rowHeight, int widthCode) throws IOException
    {

        fontImage = Image.createImage(ResourceArchive.open(name + ".png"));
        this.widthCode = (byte)widthCode;
        this.rowHeight = (byte)rowHeight;
        this.heightCode = (byte)heightCode;
        spacing = 0;
        updateRotation();

    }

    public GlyphFont(GlyphFont glyphfont) throws IOException
    {

        super(glyphfont);

        widthCode = glyphfont.widthCode;
        rowHeight = glyphfont.rowHeight;
        heightCode = glyphfont.heightCode;
        spacing = 0;
        lastAngle = glyphfont.lastAngle;
        updateRotation();

    }

    public final int getCharWidth(byte glyph)
    {

        return heightCode;

    }

    public final int getAdvance(byte glyph)
    {

        return widthCode;

    }

    public final int getXOffset(byte glyph)
    {

        return heightCode * glyph;

    }

    public final int getYOffset(byte glyph)
    {

        return 0;

    }

    // digits map to 0-9, followed by ':', '.', '+' and '-'
    public byte mapChar(char c)
    {

        // Example: '+' maps to glyph 12, so with heightCode 8 it is cut from x = 96; any unlisted
        // char gets glyph 0, the same as '0'.
        byte index;
        if(c >= '0' && c <= '9')
            index = (byte)(c - 48);
        else
        if(c == ':')
            index = 10;
        else
        if(c == '.')
            index = 11;
        else
        if(c == '+')
            index = 12;
        else
        if(c == '-')
            index = 13;
        else
            index = 0;
        return index;

    }

    public byte widthCode = 0;
    public byte heightCode = 0;

}
