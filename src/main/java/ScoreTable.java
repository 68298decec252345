/*
 * Builds a paged score table from a TourManager and draws it one page per row. buildRows adds
 * header glyph pages, the overall top list, then a section per tour page. Each row is stored under
 * the current pageCount in parallel arrays before nextPage advances. paintRow draws plain pages as
 * text and stored rows as columns. All arrays hold 127 entries, so at most 127 pages can carry row
 * data.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreTable extends PagedText
{
    /**
     * Per row, up to four byte strings: place, name, value and marker; icon rows fill only slots 0
     * and 2.
     */
    private byte rowData[][][];
    /**
     * Marks rows drawn with a grey filled box; set at index pageCount before the row or glyph for
     * that page is added.
     */
    private boolean highlighted[];
    private boolean rowUsed[];
    /**
     * A nonzero value makes paintRow draw the value column as a clock from this number instead of
     * the stored text.
     */
    private int rowValues[];

    public ScoreTable(int maxWidth, TourManager tourManager)
    {
        super(maxWidth, GameUtil.mainFont);
        rowData = null;
        highlighted = null;
        rowUsed = null;
        rowValues = null;        
        rowData = new byte[127][][];
        rowUsed = new boolean[127];
        highlighted = new boolean[127];
        rowValues = new int[127];
        buildRows(tourManager);
    }

    private void buildRows(TourManager tourManager)
    {
        appendBytes(GameUtil.getGlyph(210));
        nextPage();
        nextPage();
        highlighted[pageCount] = true;
        // Title glyph 223 is used when TourManager.score is positive, otherwise 175.
        appendBytes(GameUtil.getGlyph(TourManager.score <= 0 ? 175 : 223));
        nextPage();
        // With no top entries, a blank page is followed by the wrapped glyph 177 in place of the
        // list.
        if(tourManager.topCount == 0)
        {
            nextPage();
            wrap(GameUtil.getGlyph(177), false);
        } 
        else
        {
            for(int i = 0; i < tourManager.topCount; i++)
                if(tourManager.playerPlace != i + 1)
                    addRow((i + 1) + ".", tourManager.getTopName(i), tourManager.getTopScore(i) + " PTS");
                else
                    addHighlightRow(">> " + (i + 1) + ".", tourManager.getTopName(i), tourManager.getTopScore(i) + " PTS", " <<");

        }
        // A place beyond 3 adds the player as an extra row, with the name cut to 5 characters, so
        // "Alexander" becomes "Alexa".
        if(tourManager.playerPlace > 3)
        {
            String s = Settings.playerName;
            if(s.length() > 5)
                s = s.substring(0, 5);
            addHighlightRow(">> " + tourManager.playerPlace + ".", s, tourManager.playerPoints + " PTS", " <<");
        }
        nextPage();
        nextPage();
        nextPage();
        nextPage();
        try
        {            
            for(int j = 0; j < tourManager.pageCount; j++)
            {
                highlighted[pageCount] = true;
                // Section headers use consecutive glyphs, 179 for page 0, 180 for page 1 and so
                // on.
                addIconRow(GameUtil.getGlyph(179 + j), tourManager.getPageRound(j) + " PTS");
                nextPage();
                if(TourManager.score <= 0)
                {
                    // When the score is not positive, a section shows at most the first entry and
                    // the player's row. A rating of 1 shows only the highlighted row, a rating of
                    // 3 shows "1." and then ">> 3.", and a rating of 0 shows only "1.".
                    if(tourManager.getSubId(j, 0) > 0)
                    {
                        if(tourManager.getPageRating(j) != 1)
                        {
                            // Page kinds 0 and 1 have their values drawn as clocks; other kinds
                            // keep the text.
                            if(tourManager.getKindAt(j) < 2)
                                rowValues[pageCount] = tourManager.getSubId(j, 0);
                            addRow("1.", tourManager.getSubName(j, 0), "" + tourManager.getSubId(j, 0));
                        }
                        if(tourManager.getPageRating(j) > 0)
                        {
                            String s1 = Settings.playerName;
                            if(s1.length() > 5)
                                s1 = s1.substring(0, 5);
                            if(tourManager.getKindAt(j) < 2)
                                rowValues[pageCount] = tourManager.getPageScoreAt(j);
                            addHighlightRow(">> " + tourManager.getPageRating(j) + ".", s1, "" + tourManager.getPageScoreAt(j), " <<");
                        }
                    } else
                    {
                        nextPage();
                        wrap(GameUtil.getGlyph(177), false);
                    }
                } else
                {
                    for(int k = 0; k < tourManager.getSubCount(j); k++)
                    {
                        if(tourManager.getKindAt(j) < 2)
                            rowValues[pageCount] = tourManager.getSubId(j, k);
                        // A row is highlighted when its value equals the player's page score and
                        // the player name starts with the entry's name.
                        if(tourManager.getPageScoreAt(j) == tourManager.getSubId(j, k) && Settings.playerName.indexOf(tourManager.getSubName(j, k)) == 0)
                            addHighlightRow(">> " + (k + 1) + ".", tourManager.getSubName(j, k), "" + tourManager.getPageScoreAt(j), " <<");
                        else
                            addRow((k + 1) + ".", tourManager.getSubName(j, k), "" + tourManager.getSubId(j, k));
                    }

                }
                nextPage();
                nextPage();
                nextPage();
                nextPage();
            }

        }
        catch(Exception exception)
        {
            exception.getMessage();
        }
    }

    /**
     * Fills only the icon and value columns, so paintRow draws nothing in the name column for this
     * row.
     */
    private void addIconRow(byte icon[], String value)
    {
        rowUsed[pageCount] = true;
        rowData[pageCount] = new byte[4][];
        rowData[pageCount][0] = icon;
        rowData[pageCount][2] = font.toBytes(value);
        nextPage();
    }

    private void addRow(String place, String name, String value)
    {
        rowUsed[pageCount] = true;
        rowData[pageCount] = new byte[4][];
        rowData[pageCount][0] = font.toBytes(place);
        rowData[pageCount][1] = font.toBytes(name);
        rowData[pageCount][2] = font.toBytes(value);
        nextPage();
    }

    private void addHighlightRow(String place, String name, String value, String marker)
    {
        rowUsed[pageCount] = true;
        rowData[pageCount] = new byte[4][];
        rowData[pageCount][0] = font.toBytes(place);
        rowData[pageCount][1] = font.toBytes(name);
        rowData[pageCount][2] = font.toBytes(value);
        rowData[pageCount][3] = font.toBytes(marker);
        nextPage();
    }

    /**
     * Columns are placed as fractions of maxLineWidth. With a width of 160, the place ends at
     * x+40, the name starts at x+47, the value ends at x+140 and the marker starts at x+140.
     */
    public final void paintRow(Graphics graphics, int row, int x, int y)
    {
        if(highlighted[row])
        {
            graphics.setColor(0x888888);
            graphics.fillRect(x, y - 1, maxLineWidth, 9);
            graphics.setColor(0xAAAAAA);
            graphics.drawRect(x, y - 1, maxLineWidth, 9);
        }
        // Pages without stored row data are drawn as the page's own text.
        if(!rowUsed[row])
            font.drawBytes(graphics, getPage(row), x, y);
        else
        {
            if(!highlighted[row])
            {
                // Row shading alternates: row 0 gets grey 160, row 1 grey 128, row 2 grey 160
                // again.
                graphics.setColor(128 + (row + 1) % 2 * 32, 128 + (row + 1) % 2 * 32, 128 + (row + 1) % 2 * 32);
                graphics.fillRect(x, y - 1, maxLineWidth, 9);
                font.drawBytes(graphics, rowData[row][0], x + maxLineWidth / 4 - font.measureBytes(rowData[row][0]), y);
            } else
            {
                // Highlighted rows draw the place left-aligned at x, leaving room for the ">>"
                // prefix.
                font.drawBytes(graphics, rowData[row][0], x, y);
            }
            font.drawBytes(graphics, rowData[row][1], x + (1 * maxLineWidth) / 4 + 7, y);
            if(rowValues[row] == 0)
                font.drawBytes(graphics, rowData[row][2], (x + (7 * maxLineWidth) / 8) - font.measureBytes(rowData[row][2]), y);
            else
                font.drawClock(graphics, rowValues[row], (x + (7 * maxLineWidth) / 8) - font.measureClock(rowValues[row]), y);
            if(rowData[row].length <= 3)
                return;
            font.drawBytes(graphics, rowData[row][3], x + (7 * maxLineWidth) / 8, y);
        }
    }
}
