/*
 * Sets up a race screen that reads its race settings from a level archive, picks random opponent
 * cars, and draws a centered result card and a best-time box. loadLevel parses the level header
 * into GameScreen3's static fields, and drawResultCard later reads laps, difficulty, opponent
 * count and opponent level from those fields. buildView creates the HUD and minimap. onDrawHook
 * then keeps the HUD's displayed time set to the player's best time or the record lap.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreScreen extends GameScreen3
{
    /**
     * Sets the title glyph id that drawResultCard draws, and clears Player2.turbo.
     */
    public ScoreScreen() {
        super.titleTextId = 56;
        Player2.turbo = false;
    }

    /**
     * Passes mainframe to the parent, sets loadingBarWidth to 45 and clears Player2.turbo; this
     * constructor does not set titleTextId.
     */
    public ScoreScreen(final Mainframe mainframe) {
        super(mainframe);
        super.loadingBarWidth = 45;
        Player2.turbo = false;
    }

    @Override
    public void loadLevel() throws IOException {
        // The header is read one byte at a time from levelOffset in this order: laps, difficulty,
        // mirrored flag, player car, opponent level, opponent count.
        final InputStream open = ResourceArchive.open(GameScreen3.levelFile);
        open.skip(GameScreen3.levelOffset);
        GameScreen3.laps = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.difficulty = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.mirrored = StreamReader.readUnsignedByteOrMinus(open) > 0;
        // The player car byte is used only when curPlayerInUse is -10. Otherwise it is still read
        // and dropped so the following fields stay aligned.
        if (GameScreen3.curPlayerInUse == -10) {
            GameScreen3.curPlayerInUse = StreamReader.readUnsignedByteOrMinus(open);
        }
        else {
            StreamReader.readUnsignedByteOrMinus(open);
        }
        GameScreen3.opponentLevel = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.opponentCount = StreamReader.readUnsignedByteOrMinus(open);
        // Car ids come from rand.nextInt(4), so they range from 0 to 3, and each is redrawn until
        // it differs from the player's car and from the earlier slots.
        GameScreen3.opponentCars = new int[GameScreen3.opponentCount];
        // When the player's car is one of 0 to 3, only three other ids exist. So only slots 0 to 2
        // are drawn distinct, slot 3 takes the player's own car, and slot 4 only has to differ
        // from the player's. Example: player 2 fills slots 0 to 2 with 0, 1 and 3 in some order,
        // then slot 3 gets 2.
        if (GameScreen3.opponentCount > 3) {
            for (int i = 0; i < 3; ++i) {
                int distinct;
                do {
                    distinct = 1;
                    GameScreen3.opponentCars[i] = KORa.rand.nextInt(4);
                    if (GameScreen3.opponentCars[i] == GameScreen3.curPlayerInUse) {
                        distinct = 0;
                    } else {
                        for (int j = 0; j < i; ++j) {
                            if (GameScreen3.opponentCars[i] == GameScreen3.opponentCars[j]) {
                                distinct = 0;
                            }
                        }
                    }
                } while (distinct == 0);
            }
            GameScreen3.opponentCars[3] = GameScreen3.curPlayerInUse;
            if (GameScreen3.opponentCount > 4) {
                do {
                    GameScreen3.opponentCars[4] = KORa.rand.nextInt(4);
                } while (GameScreen3.opponentCars[4] == GameScreen3.curPlayerInUse);
            }
        }
        else {
            // With three or fewer opponents, each one gets an id different from the player's and
            // from every earlier slot.
            for (int k = 0; k < GameScreen3.opponentCount; ++k) {
                int distinct;
                do {
                    distinct = 1;
                    GameScreen3.opponentCars[k] = KORa.rand.nextInt(4);
                    if (GameScreen3.opponentCars[k] == GameScreen3.curPlayerInUse) {
                        distinct = 0;
                    } else {
                        for (int l = 0; l < k; ++l) {
                            if (GameScreen3.opponentCars[k] == GameScreen3.opponentCars[l]) {
                                distinct = 0;
                            }
                        }
                    }
                } while (distinct == 0);
            }
        }
        open.close();
    }

    @Override
    public void buildView() {
        // The HUD is sized to the mainframe, and a point is registered for each car index below
        // super.me.
        super.gameHud = new GameHud(super.mainframe.getWidth(), super.mainframe.getHeight());
        super.gameHud.displayValue = 0;
        super.gameHud.setMinimapImage(super.tileMap.createMapImage());
        for (int i = 0; i < super.me; ++i) {
            super.gameHud.addPoint(super.board.getCar(i));
        }
        super.gameHud.rankDisplay = 0;
        super.gameHud.lapDisplay = super.lapCount;
        super.gameHud.countdownStep = 0;
        // The HUD starts on the record lap time; onDrawHook later overwrites this value.
        super.gameHud.displayValue = GameScreen3.recordLap;
    }

    public void drawResultCard(final Graphics graphics, final Image image) {
        // The height fits a 14 pixel title area, the image and a 5 pixel margin, with a minimum of
        // 80. An image 40 high gives 59, which is raised to 80, while one 70 high gives 89.
        int cardHeight = 14 + image.getHeight() + 5;
        if (cardHeight < 80) {
            cardHeight = 80;
        }
        // The 128 pixel wide card is centered in the clip area. The black copy 2 pixels right and
        // down is painted first and shows as a shadow.
        final int cardX = (graphics.getClipWidth() - 128) / 2;
        final int cardY = (graphics.getClipHeight() - cardHeight) / 2;
        graphics.setColor(0);
        graphics.fillRect(cardX + 2, cardY + 2, 128, cardHeight);
        graphics.setColor(14540253);
        graphics.fillRect(cardX, cardY, 128, cardHeight);
        graphics.setColor(4473924);
        // A 13 pixel title strip across the top of the card.
        graphics.fillRect(cardX, cardY, 128, 13);
        final int titleY = cardY + 3;
        final byte[] glyph = GameUtil.getGlyph(super.titleTextId);
        // The title is right-aligned 5 pixels from the card's right edge, using the width that
        // smFont measures.
        GameUtil.smlFont.drawBytes(graphics, glyph, cardX + 128 - GameUtil.smFont.measureBytes(glyph) - 5, titleY - 1);
        // Anchor 20 is TOP | LEFT, so the image's top-left corner sits under the title strip,
        // right-aligned 5 pixels from the edge.
        graphics.drawImage(image, cardX + 128 - image.getWidth() - 5, titleY + 13, 20);
        final int moneyY = titleY + 14;
        final int textX = cardX + 5;
        final byte[] glyph2 = GameUtil.getGlyph(58);
        // Every value column starts at textX + measureBytes + 10, where measureBytes is the width
        // of the first row's label. All values therefore line up after that label, whatever the
        // widths of the other labels.
        final int measureBytes = GameUtil.smFont.measureBytes(glyph2);
        // The suffix glyph follows the money number, placed one pixel past its measured width.
        final int moneyWidth = GameUtil.smFont.measureNumber(GameScreen3.moneyEarnedRound) + 1;
        GameUtil.smFont.drawBytes(graphics, glyph2, textX, moneyY);
        GameUtil.smFont.drawInt(graphics, GameScreen3.moneyEarnedRound, textX + measureBytes + 10, moneyY);
        GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(59), textX + measureBytes + moneyWidth + 10, moneyY);
        // Rows are spaced rowHeight + 5 apart.
        final int lapsY = moneyY + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph3 = GameUtil.getGlyph(57);
        GameUtil.smFont.drawBytes(graphics, glyph3, textX, lapsY);
        GameUtil.smFont.drawInt(graphics, GameScreen3.laps, textX + measureBytes + 10, lapsY);
        final int opponentsY = lapsY + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph4 = GameUtil.getGlyph(60);
        GameUtil.smFont.drawBytes(graphics, glyph4, textX, opponentsY);
        GameUtil.smFont.drawInt(graphics, GameScreen3.opponentCount, textX + measureBytes + 10, opponentsY);
        final int difficultyY = opponentsY + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph5 = GameUtil.getGlyph(165);
        GameUtil.smFont.drawBytes(graphics, glyph5, textX, difficultyY);
        // Difficulty and opponent level are drawn as text glyphs whose ids are a base id plus the
        // value.
        GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(76 + GameScreen3.difficulty), textX + measureBytes + 10, difficultyY);
        final int levelY = difficultyY + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph6 = GameUtil.getGlyph(138);
        GameUtil.smFont.drawBytes(graphics, glyph6, textX, levelY);
        GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(133 + GameScreen3.opponentLevel), textX + measureBytes + 10, levelY);
    }

    /**
     * The best time of the board's car at curPlayer.
     */
    public int getMaxValue() {
        return super.board.getCar(super.curPlayer).bestTime;
    }

    /**
     * Returns value when it is positive and no greater than the best time, otherwise the best time.
     */
    public int getBonus(final int value) {
        // Example with a best time of 5000: value 3000 gives 3000, value 6000 gives 5000 and value
        // 0 gives 5000.
        int maxValue;
        if (value > 0 && this.getMaxValue() >= value) {
            maxValue = value;
        }
        else {
            maxValue = this.getMaxValue();
        }
        return maxValue;
    }

    public static void drawScoreBox(final Graphics graphics, final ImageFont imageFont, final int bestTime, final int bestLap, final int right, int y) {
        final int measureBytes = imageFont.measureBytes(GameUtil.getGlyph(71));
        final int measureClock = imageFont.measureClock(bestTime);
        final int measureBytes2 = imageFont.measureBytes(GameUtil.getGlyph(72));
        final int measureClock2 = imageFont.measureClock(bestLap);
        // The box is as wide as the wider of the two label plus clock rows, right-aligned at x = right
        // with a 4 pixel margin.
        final int max = Math.max(measureBytes2 + measureClock2, measureBytes + measureClock);
        GameUtil.drawGradient(graphics, right - max - 4, y, max + 8, 20, 13421772, 10066329, true);
        graphics.drawRect(right - max - 4, y, max + 8, 20);
        // The two rows sit at y + 2 and y + 11. In each row the clock ends at right and its label
        // sits just before it.
        y += 2;
        imageFont.drawBytes(graphics, GameUtil.getGlyph(71), right - measureBytes - measureClock, y);
        imageFont.drawClock(graphics, bestTime, right - measureClock, y);
        imageFont.drawBytes(graphics, GameUtil.getGlyph(72), right - measureBytes2 - measureClock2, y + 9);
        imageFont.drawClock(graphics, bestLap, right - measureClock2, y + 9);
    }

    public void onDrawHook() {
        int bestTime = super.board.getCar(super.curPlayer).bestTime;
        // A best time of 0 or one above a nonzero record lap shows the record instead.
        if (bestTime == 0 || (bestTime > GameScreen3.recordLap && GameScreen3.recordLap != 0)) {
            bestTime = GameScreen3.recordLap;
        }
        // The HUD shows this value every time the hook runs.
        super.gameHud.displayValue = bestTime;
    }
}
