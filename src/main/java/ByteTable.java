/*
 * Loads a UTF-8 text resource of indexed lines into a table of byte rows and hands the rows out by
 * index. Each row is the line's text turned into bytes by the given font. The table holds
 * GameUtil.fadeEnd rows, so every index in the file must be below that. A read error is swallowed,
 * leaving the rows stored so far.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ByteTable
{

    public ByteTable(String s, ImageFont fnt)
    {
		rows = null;
        rows = new byte[GameUtil.fadeEnd][];
        load(s, fnt);
    }

    // each line reads "<index>:<text>"
    public final void load(String s, ImageFont fnt)
    {

        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            InputStreamReader streamreader = new InputStreamReader(inputstream, "UTF-8");
            int i = 0;
            String s1 = "";
            int index = 0;
            boolean bval = true;
            do
            {
                if(i == -1)
                    break;
                i = streamreader.read();
                // Only the first ':' of a line (code 58) ends the index; later ones are kept as
                // part of the text.
                if(i == 58 && bval)
                {
                    index = Integer.valueOf(s1).intValue();
                    s1 = "";
                    bval = false;
                    continue;
                }
                // A newline, or end of stream after an index, stores the text; a blank line stores
                // nothing, and unset rows stay null.
                if(i == 10 || i == -1 && !bval)
                {
                    if(!bval)
                        rows[index] = fnt.toBytes(s1);
                    s1 = "";
                    bval = true;
                    continue;
                }
                s1 = s1 + (char)i;
            } while(true);
            streamreader.close();
        }
        catch(IOException ioexception) { }

    }

    public final byte[] getRow(int i)
    {

        // Returns null for an index that no line set.
        return rows[i];

    }

    private byte rows[][];
}
