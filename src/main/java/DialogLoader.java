/*
 * Loads one line of a UTF-8 text resource into the paged text this class extends, and expands
 * placeholder characters into runtime values. The constructor stores the wanted line index through
 * showLine, which has loadFromResource read the resource one character at a time. When the wanted
 * line ends, appendText drops its first four characters and passes the rest to the parent's
 * appendText. The return value then reports whether any pages came out.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class DialogLoader extends PagedText
{
    /**
     * Index of the resource line to show; it stays -1 until showLine stores the requested one.
     */
    private int lineIndex;

    public DialogLoader(final int maxWidth, final int line)
    {
        super("/ui/bob.txt", maxWidth, GameUtil.blackFont);
        this.lineIndex = -1;
        this.showLine(line);
    }

    public final boolean loadFromResource(final String s)
    {
        try
        {
            this.pageCount = 0;
            String s2 = "";
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, "UTF-8");
            int read = 0;
            // n counts the lines already finished, so the resource's first line is index 0.
            int n = 0;
            // reads line by line; special characters are replaced by runtime values
            while (read != -1)
            {
                if ((read = inputStreamReader.read()) != -1)
                {
                    // Each placeholder expands in place: % to the decoded code, & to the player
                    // name, ~ to the banner text, and $, @, # and ^ to the key names for table
                    // entries 0, 1, 2 and 3.
                    if ((char)read == '%')
                    {
                        s2 = s2 + Settings.getDecodedCode();
                    }
                    else if ((char)read == '&')
                    {
                        s2 += Settings.playerName;
                    }
                    else if ((char)read == '$')
                    {
                        s2 += GameUtil.keyName(GameUtil.toKeyCode(Settings.getTableValue(0)));
                    }
                    else if ((char)read == '@')
                    {
                        s2 += GameUtil.keyName(GameUtil.toKeyCode(Settings.getTableValue(1)));
                    }
                    else if ((char)read == '#')
                    {
                        s2 += GameUtil.keyName(GameUtil.toKeyCode(Settings.getTableValue(2)));
                    }
                    else if ((char)read == '~')
                    {
                        s2 += TourManager.bannerText;
                    }
                    else if ((char)read == '^')
                    {
                        s2 += GameUtil.keyName(GameUtil.toKeyCode(Settings.getTableValue(3)));
                    }
                    else if ((char)read == '\n')
                    {
                        // A newline closes line n. On the wanted line the text is shown and the
                        // method reports whether it made pages; on any other line the buffer
                        // restarts.
                        if (n == this.lineIndex)
                        {
                            this.appendText(s2);
                            inputStreamReader.close();
                            return this.pageCount > 0;
                        }
                        s2 = "";
                        ++n;
                    }
                    else
                    {
                        s2 += (char)read;
                    }
                }
            }
            // At end of stream the last unterminated line is appended whatever its index, and
            // false is returned.
            this.appendText(s2);
            inputStreamReader.close();
            return false;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    public final void appendText(final String s)
    {
        // pageCount restarts at 0, so only this line's pages are counted.
        this.pageCount = 0;
        // The first four characters of each line are dropped, so a line needs at least four
        // characters; "abcdHi" shows "Hi".
        super.appendText(s.substring(4));
    }

    private void showLine(final int lineIndex)
    {
        this.lineIndex = lineIndex;
        this.loadFromResource("/ui/bob.txt");
    }
}
