/*
 * Word-wraps text into lines of glyph bytes, called pages, for an ImageFont, held in a fixed array
 * of 127 slots. loadFromResource reads a UTF-8 resource and passes each newline-separated line to
 * appendText, which encodes it with the font and calls wrap. wrap measures with getCharStep and
 * breaks at spaces. nextPage raises pageCount before addPage fills slot pageCount - 1, so that
 * order must hold.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PagedText {

  public byte[][] pages = null;
  public short pageCount = 0;
  public int maxLineWidth = 0;
  public ImageFont font = null;

  public PagedText(int maxWidth, ImageFont f) {
    font = f;
    maxLineWidth = maxWidth;
    pages = new byte[127][];
  }

  public PagedText(String filename, int maxWidth) {
    this(filename, maxWidth, GameUtil.mainFont);
  }

  public PagedText(String filename, int maxWidth, ImageFont f) {
    this(maxWidth, f);
    loadFromResource(filename);
  }

  /**
   * Resets pageCount but leaves older page arrays in place. Text after the last newline is
   * appended too, so a trailing newline adds an empty final page. Returns true only when at least
   * one page was made.
   */
  public boolean loadFromResource(String pagename) {
    try {
      pageCount = 0;

      InputStream is = this.getClass().getResourceAsStream(pagename);
      InputStreamReader isr = new InputStreamReader(is, "UTF-8");

      int chr = 0;

      while (chr != -1) {
        String s = "";

        while (chr != -1) {
          chr = isr.read();
          if (chr != -1) {
            if ((char) chr != '\n') {
              s += (char) chr;
            } else {
              appendText(s);
              s = "";
            }
          }
        }

        appendText(s);
      }
    }
    catch (IOException ex) {
      return false;
    }

    if (pageCount > 0)
      return true;

    return false;
  }

  public final void nextPage() {
    if (pageCount >= 127) {
      return;
    }

    pageCount++;
  }

  /**
   * Writes slot pageCount - 1, so nextPage must be called first.
   */
  private void addPage(byte[] buffer, int offset, int len) {
    if (pageCount < 0) {
      return;
    }
    if (pageCount >= 127) {
      return;
    }

    pages[pageCount - 1] = new byte[len];
    for (int i = 0; i < len; i++)
      pages[pageCount - 1][i] = buffer[i + offset];
  }

  public void appendText(String text) {
    byte[] data = font.toBytes(text);
    wrap(data, true);
  }

  public final void appendBytes(byte[] data) {
    wrap(data, true);
  }

  // Breaks lines only at spaces, once the width measured up to a space exceeds maxLineWidth.
  public final void wrap(byte[] data, boolean addNewLine) {
    // len is the width of the current line so far, widthAtSpace its width up to the last space at
    // spcPos, and startIndex where the line began.
    int startIndex = 0, spcPos = 0, len = 0, widthAtSpace = 0;

    for (int i = 0; i < data.length; i++) {

      if (data[i] == font.mapChar(' ')) {
        if (len > maxLineWidth) {
          nextPage();

          if (pageCount >= 127) {
            break;
          }

          // The line ends at the previous space, not this one; the width past that space carries
          // into the new line, and this space becomes the last break point.
          addPage(data, startIndex, spcPos - startIndex);
          len -= widthAtSpace;
          widthAtSpace = len;
          startIndex = spcPos + 1;
          spcPos = i;
          continue;
        }
        spcPos = i;
        widthAtSpace = len;
      }

      len += font.getCharStep(data[i]);
    }

    // Only one more split is made here, at the last space, however long the remainder is.
    if (len > maxLineWidth) {
      nextPage();
      addPage(data, startIndex, spcPos - startIndex);
      startIndex = spcPos + 1;
    }

    if (addNewLine) {
      nextPage();
    }

    // With addNewLine false, the remainder overwrites the current last page instead of starting a
    // new one.
    addPage(data, startIndex, data.length - startIndex);
  }

  public final byte[] getPage(int pageIndex) {
    if (pageIndex >= pages.length)
      return null;

    return pages[pageIndex];
  }

  public final byte getPageCount() {
    return (byte) pageCount;
  }

  /**
   * Also nulls the array itself, so the instance cannot hold pages again afterwards.
   */
  public final void clear() {
    for (int i = 0; i < pages.length; i++)
      pages[i] = null;
    pages = null;
  }
}
