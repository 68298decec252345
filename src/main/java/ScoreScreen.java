import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen whose level header picks the opponent list at random around the first choice.
 */
public class ScoreScreen extends GameScreen3
{
    public ScoreScreen() {
        super.prk = 56;
        Player2.turbo = false;
    }

    public ScoreScreen(final Mainframe mainframe) {
        super(mainframe);
        super.loadingBarWidth = 45;
        Player2.turbo = false;
    }

    @Override
    public void loadLevel() throws IOException {
        final InputStream open = ResourceArchive.open(GameScreen3.levelFile);
        open.skip(GameScreen3.levelOffset);
        GameScreen3.laps = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.difficulty = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.levelFlag = StreamReader.readUnsignedByteOrMinus(open) > 0;
        // -10 means no choice yet, so the stored byte is taken; otherwise it is read and discarded
        // to keep the stream in step.
        if (GameScreen3.curPlayerInUse == -10) {
            GameScreen3.curPlayerInUse = StreamReader.readUnsignedByteOrMinus(open);
        }
        else {
            StreamReader.readUnsignedByteOrMinus(open);
        }
        GameScreen3.op_level = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.op_max = StreamReader.readUnsignedByteOrMinus(open);
        GameScreen3.opponentCars = new int[GameScreen3.op_max];
        boolean b = false;
        // With more than three, slots 0 to 2 get distinct random ids other than the first choice,
        // slot 3 gets the first choice, and slot 4 any id but it.
        if (GameScreen3.op_max > 3) {
            for (int i = 0; i < 3; ++i) {
                int n;
                do {
                    n = 1;
                    // Ids range over 0 to 3, so three distinct ones besides the first choice
                    // always exist; with a count above 5 the later slots stay 0.
                    GameScreen3.opponentCars[i] = KORa.rand.nextInt(4);
                    if (GameScreen3.opponentCars[i] == GameScreen3.curPlayerInUse) {
                        n = 0;
                    } else {
                        for (int j = 0; j < i; ++j) {
                            if (GameScreen3.opponentCars[i] == GameScreen3.opponentCars[j]) {
                                n = 0;
                            }
                        }
                    }
                } while (n == 0);
            }
            GameScreen3.opponentCars[3] = GameScreen3.curPlayerInUse;
            if (GameScreen3.op_max > 4) {
                do {
                    GameScreen3.opponentCars[4] = KORa.rand.nextInt(4);
                } while (GameScreen3.opponentCars[4] == GameScreen3.curPlayerInUse);
            }
        }
        else {
            // With more than three opponents this loop could never finish, but it only runs for
            // three or fewer.
            for (int k = 0; k < GameScreen3.op_max; ++k) {
                int n2;
                do {
                    n2 = 1;
                    GameScreen3.opponentCars[k] = KORa.rand.nextInt(4);
                    if (GameScreen3.opponentCars[k] == GameScreen3.curPlayerInUse) {
                        n2 = 0;
                    } else {
                        for (int l = 0; l < k; ++l) {
                            if (GameScreen3.opponentCars[k] == GameScreen3.opponentCars[l]) {
                                n2 = 0;
                            }
                        }
                    }
                } while (n2 == 0);
            }
        }
        open.close();
    }

    @Override
    public void buildView() {
        super.gameHud = new GameHud(((Displayable) super.mainframe).getWidth(), ((Displayable) super.mainframe).getHeight());
        super.gameHud.displayValue = 0;
        super.gameHud.setMinimapImage(super.tileMap.createMapImage());
        for (int i = 0; i < super.me; ++i) {
            super.gameHud.addPoint(super.board.getCar(i));
        }
        super.gameHud.rankDisplay = 0;
        super.gameHud.lapDisplay = super.lapCount;
        super.gameHud.countdownStep = 0;
        super.gameHud.displayValue = GameScreen3.income_max;
    }

    public void drawResultCard(final Graphics graphics, final Image image) {
        final int n = 0;
        // The card is 14 for the title bar plus the image plus 5, at least 80 tall, and 128 wide,
        // centred in the clip.
        int n2 = 14 + image.getHeight() + 5;
        if (n2 < 80) {
            n2 = 80;
        }
        final int n3 = (graphics.getClipWidth() - 128) / 2;
        final int n4 = (graphics.getClipHeight() - n2) / 2;
        graphics.setColor(0);
        // A black rectangle offset by 2 first gives the card a drop shadow.
        graphics.fillRect(n3 + 2, n4 + 2, 128, n2);
        graphics.setColor(14540253);
        graphics.fillRect(n3, n4, 128, n2);
        graphics.setColor(4473924);
        graphics.fillRect(n3, n4, 128, 13);
        final int n5 = n4 + 3;
        final byte[] glyph = GameUtil.getGlyph(super.prk);
        GameUtil.smlFont.drawBytes(graphics, glyph, n3 + 128 - GameUtil.smFont.measureBytes(glyph) - 5, n5 - 1);
        graphics.drawImage(image, n3 + 128 - image.getWidth() - 5, n5 + 13, 20);
        final int n6 = n5 + 14;
        final int n7 = n3 + 5;
        final byte[] glyph2 = GameUtil.getGlyph(58);
        final int measureBytes = GameUtil.smFont.measureBytes(glyph2);
        final int n8 = GameUtil.smFont.measureNumber(GameScreen3.moneyEarnedRound) + 1;
        GameUtil.smFont.drawBytes(graphics, glyph2, n7, n6);
        // All values share one column after the first label's width, so longer later labels could
        // overlap their values.
        GameUtil.smFont.drawInt(graphics, GameScreen3.moneyEarnedRound, n7 + measureBytes + 10, n6);
        GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(59), n7 + measureBytes + n8 + 10, n6);
        final int n9 = n6 + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph3 = GameUtil.getGlyph(57);
        GameUtil.smFont.drawBytes(graphics, glyph3, n7, n9);
        GameUtil.smFont.drawInt(graphics, GameScreen3.laps, n7 + measureBytes + 10, n9);
        final int n10 = n9 + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph4 = GameUtil.getGlyph(60);
        GameUtil.smFont.drawBytes(graphics, glyph4, n7, n10);
        GameUtil.smFont.drawInt(graphics, GameScreen3.op_max, n7 + measureBytes + 10, n10);
        final int n11 = n10 + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph5 = GameUtil.getGlyph(165);
        GameUtil.smFont.drawBytes(graphics, glyph5, n7, n11);
        GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(76 + GameScreen3.difficulty), n7 + measureBytes + 10, n11);
        final int n12 = n11 + (GameUtil.smFont.rowHeight + 5);
        final byte[] glyph6 = GameUtil.getGlyph(138);
        GameUtil.smFont.drawBytes(graphics, glyph6, n7, n12);
        GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(133 + GameScreen3.op_level), n7 + measureBytes + 10, n12);
    }

    public int getMaxValue() {
        return super.board.getCar(super.curPlayer).bestTime;
    }

    /**
     * Returns n when it is positive and no greater than the best time, otherwise the best time.
     */
    public int getBonus(final int n) {
        int maxValue;
        if (n > 0 && this.getMaxValue() >= n) {
            maxValue = n;
        }
        else {
            maxValue = this.getMaxValue();
        }
        return maxValue;
    }

    public static void drawScoreBox(final Graphics graphics, final ImageFont imageFont, final int n, final int n2, final int n3, int n4) {
        final int measureBytes = imageFont.measureBytes(GameUtil.getGlyph(71));
        final int measureClock = imageFont.measureClock(n);
        final int measureBytes2 = imageFont.measureBytes(GameUtil.getGlyph(72));
        final int measureClock2 = imageFont.measureClock(n2);
        // The box is as wide as the wider of the two label plus clock rows, right-aligned at n3
        // with a 4 pixel margin.
        final int max = Math.max(measureBytes2 + measureClock2, measureBytes + measureClock);
        GameUtil.drawGradient(graphics, n3 - max - 4, n4, max + 8, 20, 13421772, 10066329, true);
        graphics.drawRect(n3 - max - 4, n4, max + 8, 20);
        n4 += 2;
        imageFont.drawBytes(graphics, GameUtil.getGlyph(71), n3 - measureBytes - measureClock, n4);
        imageFont.drawClock(graphics, n, n3 - measureClock, n4);
        imageFont.drawBytes(graphics, GameUtil.getGlyph(72), n3 - measureBytes2 - measureClock2, n4 + 9);
        imageFont.drawClock(graphics, n2, n3 - measureClock2, n4 + 9);
    }

    public void onDrawHook() {
        int bestTime = super.board.getCar(super.curPlayer).bestTime;
        // A best time of 0 or one above a nonzero goal shows the goal instead.
        if (bestTime == 0 || (bestTime > GameScreen3.income_max && GameScreen3.income_max != 0)) {
            bestTime = GameScreen3.income_max;
        }
        super.gameHud.displayValue = bestTime;
    }
}
