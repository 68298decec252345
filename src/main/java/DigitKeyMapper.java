/*
 * Glyph font whose mapChar turns the digits '1' to '4' into indices 0 to 3 and every other
 * character into 0.
 */
import java.io.IOException;

public final class DigitKeyMapper extends GlyphFont
{
    
    public DigitKeyMapper(String string, int i, int j, int k)
        throws IOException
    {
        super(string, i, j, k);
    }
    
    public final byte mapChar(char c)
    {
        if(c >= '1' && c <= '4')
            return (byte)(c - 49);
        else
            return 0;
    }
    
}
