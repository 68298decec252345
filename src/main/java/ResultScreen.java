/*
 * A time-limit mode of ScoreScreen. loadLevel reads the settings and a time limit and sets no
 * opponents, and buildView shows that limit on a TimerDisplay HUD. update watches the player's
 * best checkpoint. drawPanels shows the outcome on three sliding stat bars, and drawResultCard
 * draws a summary card. hasWon compares getMaxValue with the limit, and a tie counts as a win.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen extends ScoreScreen {

    /**
     * Built on the first drawPanels call at that call's clip size, then reused.
     */
    private Image barImage = null;
    /**
     * The time limit in milliseconds; after loadLevel it is always a whole number of seconds.
     */
    private int timeLimit2;
    private int bestTime = 0;

    public final void loadLevel() throws IOException {

       InputStream in = ResourceArchive.open(GameScreen3.levelFile);
       in.skip(GameScreen3.levelOffset);

       GameScreen3.difficulty = StreamReader.readUnsignedByteOrMinus(in);
       GameScreen3.mirrored = StreamReader.readUnsignedByteOrMinus(in) > 0;
       if((GameScreen3.laps = StreamReader.readUnsignedByteOrMinus(in)) > 1)
         active = true;

       // -10 means no car has been chosen; otherwise the byte is still read, to keep the stream in
       // step.
       if(GameScreen3.curPlayerInUse == -10)
         GameScreen3.curPlayerInUse = StreamReader.readUnsignedByteOrMinus(in);
       else
         StreamReader.readUnsignedByteOrMinus(in);

       // speed setting 0 stretches the time limit
       float correction = 1F;
       if(Settings.getSoundLevel() == 0)
         correction = 0.85F;
       // Example: a stored 61500 gives 61000 with correction 1, and with 0.85 it gives 61500 /
       // 0.85 = 72352.9, which becomes 72000 because the seconds are truncated.
       timeLimit2 = (int)((float)StreamReader.readInt(in) / correction / 1000F) * 1000;
       GameScreen3.opponentCount = 0;
       bestTime = 0;

       in.close();

    }

   public ResultScreen()
    {
      titleTextId = 93;
      Player2.turbo = false;
    }

    public ResultScreen(Mainframe mainframe) {

      super(mainframe);
      loadingBarWidth = 39;
      Player2.turbo = false;
      
    }

    public final void buildView()
    {
      // The HUD starts with rank 0 and countdown step 0 and shows the time limit, which onDrawHook
      // writes again on each call.
      gameHud = new TimerDisplay(mainframe.getWidth(), mainframe.getHeight());
      gameHud.setMinimapImage(tileMap.createMapImage());
      for(int i = 0; i < me; i++)
        gameHud.addPoint(board.getCar(i));
      gameHud.rankDisplay = 0;
      gameHud.lapDisplay = lapCount;
      gameHud.countdownStep = 0;
      gameHud.displayValue = timeLimit2;
    }

    public final void drawResultCard(Graphics g, Image label)
    {
      // The card holds a 14-pixel title area, the label image and 5 pixels, with a minimum height
      // of 70: a 40-pixel label gives 70, a 60-pixel one 79.
      int height1 = 14 + label.getHeight() + 5;
      if(height1 < 70)
        height1 = 70;

      int width = 128;

      int leftX = (g.getClipWidth() - width) / 2;
      // Centered in the clip. The first fill is a shadow 2 pixels down and to the right, then come
      // the body and a 13-pixel header strip.
      int topY = (g.getClipHeight() - height1) / 2;

      g.setColor(0);
      g.fillRect(leftX + 2, topY + 2, width, height1);
      g.setColor(14540253);
      g.fillRect(leftX, topY, width, height1);
      g.setColor(1118481 * 4);
      g.fillRect(leftX, topY, width, 13);
      topY += 3;

      byte text12[] = GameUtil.getGlyph(titleTextId);

      // The title is right-aligned 5 pixels inside the card by its measured width; the label image
      // sits 3 pixels inside, below the header.
      GameUtil.smlFont.drawBytes(g, text12, (leftX + width) - GameUtil.smFont.measureBytes(text12) - 5, topY - 1);
      g.drawImage(label, (leftX + width) - label.getWidth() - 3, topY + 13, 20);
      topY += 14;
      leftX += 5;

      byte text0[] = GameUtil.getGlyph(58);
      // Every row's value starts labelWidth plus 10 pixels in, using the width of text 58 so the
      // values line up; each suffix follows its number's measured width.
      int labelWidth = GameUtil.smFont.measureBytes(text0);
      int xOffset = GameUtil.smFont.measureNumber(GameScreen3.moneyEarnedRound) + 1;

      GameUtil.smFont.drawBytes(g, text0, leftX, topY);
      GameUtil.smFont.drawInt(g, GameScreen3.moneyEarnedRound, leftX + labelWidth + 10, topY);
      GameUtil.smFont.drawBytes(g, GameUtil.getGlyph(59), leftX + labelWidth + xOffset + 10, topY);
      topY += GameUtil.smFont.rowHeight + 5;

      byte text6[] = GameUtil.getGlyph(57);
      GameUtil.smFont.drawBytes(g, text6, leftX, topY);
      GameUtil.smFont.drawInt(g, GameScreen3.laps, leftX + labelWidth + 10, topY);
      topY += GameUtil.smFont.rowHeight + 5;

      byte text14[] = GameUtil.getGlyph(165);
      GameUtil.smFont.drawBytes(g, text14, leftX, topY);
      GameUtil.smFont.drawBytes(g, GameUtil.getGlyph(GameScreen3.difficulty + 76), leftX + labelWidth + 10, topY);
      topY += GameUtil.smFont.rowHeight + 5;

      byte text17[] = GameUtil.getGlyph(94);
      GameUtil.smFont.drawBytes(g, text17, leftX, topY);
      xOffset = GameUtil.smFont.measureNumber(timeLimit2 / 1000) + 3;
      GameUtil.smFont.drawInt(g, timeLimit2 / 1000, leftX + labelWidth + 10, topY);
      GameUtil.smFont.drawBytes(g, GameUtil.getGlyph(195), leftX + labelWidth + xOffset + 10, topY);
    }

    public final void drawPanels(Graphics g)
    {
      // Bar height is 15/196 of the clip height, at most 20: a 160-pixel clip gives 12, and a
      // 320-pixel one gives 24, which is capped to 20.
      int barHeight = 15 * g.getClipHeight() / 196;
      if(barHeight > 20)
        barHeight = 20;
      int available;
      if(Settings.getOrientation() == 0)
        available = (g.getClipHeight() - barHeight * 2 * 4) - barPadding;
      else
        available = g.getClipWidth() - barHeight * 2 * 4;
      // vertical gap between the rows, capped at 30
      int spaceLeft = available / 7;
      if(spaceLeft > 30)
        spaceLeft = 30;

      int labelBarH = 2 * barHeight;
      int rowH = spaceLeft + labelBarH;

      if(barImage == null)
      {
        // The bar is two bar heights tall and 20 pixels narrower than the clip: a gradient with
        // its lower half filled flat, inside a one-pixel border.
        barImage = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
        Graphics barGfx = barImage.getGraphics();
        GameUtil.drawGradient(barGfx, 0, 0, g.getClipWidth() - 20, barHeight * 2, 5592405, 10066329, true);
        barGfx.setColor(10066329);
        barGfx.fillRect(0, barHeight, g.getClipWidth() - 20 - 1, barHeight);
        barGfx.setColor(7829367);
        barGfx.drawRect(0, 0, g.getClipWidth() - 20 - 1, barHeight * 2 - 1);
      }
      // The result text and rows are drawn in orientation 0 only.
      if(Settings.getOrientation() == 0)
      {
        g.setColor(7829367);

        if(hasWon())
          GameUtil.largeFont.drawString(g, "YOU WON!!", (g.getClipWidth() - GameUtil.largeFont.measureString("YOU WON!!")) / 2, g.getClipHeight() / 12);
        else
          GameUtil.largeRedFont.drawString(g, "YOU LOST!!", (g.getClipWidth() - GameUtil.largeRedFont.measureString("YOU LOST!!")) / 2, g.getClipHeight() / 12);

        // drawStatRow receives spaceLeft as its base y, barHeight as its row height and rowH as
        // the stride between rows.
        drawStatRow(g, 1, 94, timeLimit2, 10, spaceLeft, barHeight, rowH);

        int best = getMaxValue();
        drawStatRow(g, 2, 95, best, 10, spaceLeft, barHeight, rowH);

        best = getMaxValue();
        // The third row shows the best value limited to the record lap when one is set.
        if(GameScreen3.recordLap != 0 && best > GameScreen3.recordLap)
          best = GameScreen3.recordLap;

        drawStatRow(g, 3, 96, best, 10, spaceLeft, barHeight, rowH);
      }
    }

    private void drawStatRow(Graphics fb, int index, int textID, int value, int xOff, int baseY, int rowH, int stride)
    {
      // Example with spaceLeft 11, barHeight 20 and stride 51: row 1 puts the bar at y 62, the
      // label at 68 and the clock at 88.
      int rowY = baseY + stride * index;
      boolean shouldIndent = index % 2 == 0;
      // Even rows shift by -slideOffset and odd rows by +slideOffset, so neighbouring bars slide
      // in opposite directions.
      int indent = (int)(shouldIndent ? -slideOffset : slideOffset);
      fb.drawImage(barImage, xOff + indent, rowY, 20);

      // (rowH - 7) / 2 centers the label in the bar's upper half; adding rowH does the same for
      // the clock in the lower half.
      int textYTop = baseY + stride * index + (rowH - 7) / 2;
      byte text0[] = GameUtil.getGlyph(textID);
      GameUtil.mainFont.drawBytes(fb, text0, (fb.getClipWidth() - xOff - 6) - GameUtil.mainFont.measureBytes(text0) + indent, textYTop);

      textYTop = baseY + stride * index + rowH + (rowH - 7) / 2;
      GameUtil.mainFont.drawClock(fb, value, (fb.getClipWidth() - xOff - 6) - GameUtil.mainFont.measureClock(value) + indent, textYTop);
    }

    public final boolean hasWon()
    {
      return getMaxValue() <= timeLimit2;
    }

    public final void onDrawHook()
    {
        gameHud.displayValue = timeLimit2;
    }

    public final void update(float f)
    {
        super.update(f);
        // Only a new best checkpoint is considered, and only once the race runs (the board is
        // built on loading); within the limit the player is killed, past it the best is recorded.
        if(gameState >= 24 && board.getCar(curPlayer).maxCheckpoint > bestTime)
            if(hasWon())
            {
                board.getCar(curPlayer).setDead();
            } else
            {
                bestTime = board.getCar(curPlayer).maxCheckpoint;
            }
    }

    public final int getMaxValue()
    {
        // super.getMaxValue is used as it is unless it is 0; then super.getCurrentScore is used,
        // which bypasses this class's override that returns 0.
        int i = super.getMaxValue();
        if(i == 0)
            i = super.getCurrentScore();
        return i;
    }

    public final int clampScore(int i)
    {
        return 0;
    }

    public final int getCurrentScore()
    {
        return 0;
    }

    public static void drawBadge(Graphics g, ImageFont font, int score, int x, int y)
    {
        int labelWidth = font.measureBytes(GameUtil.getGlyph(71));
        int clockWidth = font.measureClock(score);
        // The badge is anchored on its right: it spans from x less the text width less 4 to x plus
        // 4 and is 12 pixels tall. A 30-pixel label and a 40-pixel clock give a box starting at x
        // - 74, 78 wide.
        GameUtil.drawGradient(g, x - (labelWidth + clockWidth) - 4, y, (labelWidth + clockWidth) + 8, 12, 13421772, 10066329, true);
        g.drawRect(x - (labelWidth + clockWidth) - 4, y, (labelWidth + clockWidth) + 8, 12);
        y += 2;

        font.drawBytes(g, GameUtil.getGlyph(71), x - labelWidth - clockWidth, y);
        font.drawClock(g, score, x - clockWidth, y);
    }

}
