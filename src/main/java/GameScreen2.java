/*
 * A score-attack mode for one car: points build while the car moves fast, turns hard and reaches
 * new progress, and the run is won when banked points reach a goal read from the level data.
 * initState loads the level once. update grows, forfeits or banks the combo on each tick.
 * drawScores copies the running values into the ScoreBar HUD. drawPanels shows a won or lost
 * banner with rows for target, score and best combo. Scores are floats, shown multiplied by 1000.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen3 {
  /**
   * The combo in progress. When it ends it is banked into totalScore minus 0.1; a crash forfeits
   * it.
   */
  private float comboScore = 0.0F;
  /**
   * Seconds since the combo last grew; past 1.5 s it is banked.
   */
  private float idleTime = 0.0F;
  /**
   * Starts true, so the first ticks without growth still run the banking branch.
   */
  private boolean comboActive = true;
  private float totalScore = 0.0F;
  private float bestPosition = 0.0F;
  /**
   * While bonusTimer counts down from 0.6 s, bonusValue holds the combo lost in a crash, which
   * drawScores shows as negative.
   */
  private float bonusTimer = 0.0F;
  private int bonusValue = 0;
  /**
   * Grows by 0.1 per second of continuous combo. It resets to 1 when the combo ends, on a crash
   * and when the bonus timer expires.
   */
  private float comboMultiplier = 1.0F;
  private float bestCombo = 0.0F;
  /**
   * Overwritten with scoreGoal in initState.
   */
  private int targetScore = 5000;

  public GameScreen2() {
    // titleTextId is the glyph drawn as the result card's title.
    this.titleTextId = 66;
    Player2.turbo = false;
  }

  public GameScreen2(Mainframe mainframe) {
    this.mainframe = mainframe;
    GameScreen3.levelLoaded = false;
    Player2.turbo = false;
  }

  public final void initState() {
    this.stateReady = true;
    // levelLoaded is static and is set even when loading throws, so a failed read is not retried.
    // The fields then keep their previous values.
    if (!levelLoaded) {
      try {
        this.loadLevel();
      } catch (IOException ignored) {}

      levelLoaded = true;
    }

    this.currentTile = currentLevel;
    // The score needed to win is the scoreGoal read in loadLevel.
    this.targetScore = scoreGoal;
    this.lapCount = laps;
    // me is the car count here. With one car, names, scores and teams each hold one slot, and the
    // loop sets index 0 to 0.
    this.me = 1;
    this.names = new String[this.me];
    this.names[0] = CarCatalog.carFileNames[curPlayerInUse];
    this.scores = new int[this.me];
    this.teams = new int[this.me];

    for (int index = 0; index < this.me; ++index) {
      this.scores[index] = index;
      this.teams[index] = index;
    }

    this.loadingBarWidth = 45;
  }

  /**
   * Reads from levelOffset in levelFile in this order: difficulty, mirror flag, laps, car index,
   * score goal. The car byte is consumed even when a car is already chosen (curPlayerInUse not
   * -10), so the goal is read from the right place.
   */
  public void loadLevel() throws IOException {
    InputStream stream;
    (stream = ResourceArchive.open(this.levelFile)).skip(this.levelOffset);
    difficulty = StreamReader.readUnsignedByteOrMinus(stream);
    mirrored = StreamReader.readUnsignedByteOrMinus(stream) > 0;
    laps = StreamReader.readUnsignedByteOrMinus(stream);
    if (GameScreen3.curPlayerInUse == -10) {
      curPlayerInUse = StreamReader.readUnsignedByteOrMinus(stream);
    } else {
      StreamReader.readUnsignedByteOrMinus(stream);
    }

    float soundMultiplier = 1.0F;
    if (Settings.getSoundLevel() == 0) {
      soundMultiplier = 0.7F;
    }

    // Scaled by 0.7 when sound level is 0, then cut to whole thousands: 12500 becomes 12000, or
    // 8000 after scaling, since 8750 is truncated.
    scoreGoal = (int) (StreamReader.readInt(stream) * soundMultiplier / 1000.0F) * 1000;
    opponentCount = 0;
    stream.close();
  }

  public final void allocateArrays() {}

  public final void updateScores(float delta) {}

  public final void drawResultCard(Graphics graphics, Image corner) {
    // The card is 128 px wide and at least 70 px tall: a 60 px corner image gives 78. It is
    // centred in the clip with a 2 px black shadow and a 13 px dark title bar.
    int cardHeight = 14 + corner.getHeight() + 4;
    if (cardHeight < 70) {
      cardHeight = 70;
    }

    int cardX = (graphics.getClipWidth() - 128) / 2;
    int cardY = (graphics.getClipHeight() - cardHeight) / 2;
    graphics.setColor(0);
    graphics.fillRect(2 + cardX, 2 + cardY, 128, cardHeight);
    graphics.setColor(0xDDDDDD);
    graphics.fillRect(cardX, cardY, 128, cardHeight);
    graphics.setColor(0x444444);
    graphics.fillRect(cardX, cardY, 128, 13);

    int textY = 3 + cardY;
    byte[] titleText = GameUtil.getGlyph(this.titleTextId);
    GameUtil.smlFont.drawBytes(graphics, titleText, cardX + 128 - GameUtil.smFont.measureBytes(titleText) - 5, textY - 1);
    graphics.drawImage(corner, cardX + 128 - corner.getWidth() - 1 - 2, textY + 14, 20);
    textY += 14;

    int labelX = cardX + 5;
    int rowHeight = GameUtil.smFont.rowHeight + 5;
    byte[] coinsLabel = GameUtil.getGlyph(58);
    int labelWidth = GameUtil.smFont.measureBytes(coinsLabel);
    // The measured width plus 1 px places the glyph after the amount. Every value column starts 10
    // px past the first label's width.
    int coinCount = 1 + GameUtil.smFont.measureNumber(moneyEarnedRound);
    GameUtil.smFont.drawBytes(graphics, coinsLabel, labelX, textY);
    GameUtil.smFont.drawInt(graphics, moneyEarnedRound, labelX + labelWidth + 10, textY);
    GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(59), labelX + labelWidth + coinCount + 10, textY);
    textY += rowHeight;

    byte[] versionLabel = GameUtil.getGlyph(57);
    GameUtil.smFont.drawBytes(graphics, versionLabel, labelX, textY);
    GameUtil.smFont.drawInt(graphics, laps, labelX + labelWidth + 10, textY);
    textY += rowHeight;

    byte[] difficultyLabel = GameUtil.getGlyph(165);
    GameUtil.smFont.drawBytes(graphics, difficultyLabel, labelX, textY);
    // Difficulty indexes consecutive glyphs starting at 76.
    GameUtil.smFont.drawBytes(graphics, GameUtil.getGlyph(76 + difficulty), labelX + labelWidth + 10, textY);
    textY += rowHeight;

    byte[] targetLabel = GameUtil.getGlyph(90);
    GameUtil.smFont.drawBytes(graphics, targetLabel, labelX, textY);
    GameUtil.smFont.drawInt(graphics, scoreGoal, labelX + labelWidth + 10, textY);
  }

  public final void update(float delta) {
    super.update(delta);
    // Nothing is scored until gameState passes 21.
    if (gameState <= 21) {
      return;
    }

    Player2 player = this.board.getCar(this.curPlayer);
    // When the bonus display time runs out, the shown value and the multiplier reset.
    if (bonusTimer > 0.0F) {
      bonusTimer -= delta;
      if (bonusTimer < 0.0F) {
        bonusTimer = 0.0F;
        bonusValue = 0;
        comboMultiplier = 1.0F;
      }
    }

    // A crash forfeits the running combo unbanked. Its value is shown for 0.6 s, but only if it is
    // larger than the value already showing.
    if (comboActive && this.board.crashed) {
      comboActive = false;
      if (bonusValue < (int) (comboScore * 1000.0F)) {
        bonusValue = (int) (comboScore * 1000.0F);
        bonusTimer = 0.6F;
      }

      comboScore = 0.0F;
      comboMultiplier = 1.0F;
    }

    // The combo grows only before state 26, while speed is above 0.3, the turn rate in either
    // direction is above 0.2 and progress is beyond the best so far. Delta 0.1, stepSize 1 and
    // turnRate 0.5 raise the multiplier to 1.01 and add 0.0505.
    if (gameState < 26 && player.body.stepSize > 0.3F && Math.abs(player.body.turnRate) > 0.2F && player.totalProgress > bestPosition) {
      comboActive = true;
      idleTime = 0.0F;
      comboMultiplier += delta / 10.0F;
      comboScore += delta * player.body.stepSize * Math.abs(player.body.turnRate) * comboMultiplier;
    } else if (comboActive) {
      idleTime += delta;
      // Banks after 1.5 s without growth, or at once from state 26. The first 0.1 is dropped, so a
      // combo of 0.35 adds 0.25 (250 shown) and may become bestCombo.
      if (idleTime > 1.5F || gameState >= 26) {
        if (comboScore > 0.1F) {
          if (comboScore - 0.1F > bestCombo) {
            bestCombo = comboScore - 0.1F;
          }

          totalScore += comboScore - 0.1F;
        }

        comboActive = false;
        comboScore = 0.0F;
        comboMultiplier = 1.0F;
      }
    }

    // Updated after the combo check, so the check compares against the best of earlier ticks.
    if (player.totalProgress > bestPosition) {
      bestPosition = player.totalProgress;
    }
  }

  public final void drawScores(Graphics graphics) {
    Player2 player = this.board.getCar(this.curPlayer);
    this.gameHud.rankDisplay = player.maxCheckpoint;
    // Tilt is shown only when the bonus setting is positive and Flags is enabled.
    if (Settings.getBonus() > 0 && Flags.isEnabled()) {
      this.gameHud.tiltAngle = player.getSteerRatio();
    }

    this.gameHud.tickCounter = player.timeSinceCheck;
    this.gameHud.blinkEnabled = this.board.isLevelDone();
    this.gameHud.speedValue = (int) (player.body.stepSize * 100.0F);
    // Gauge frame is speed as a percentage of the car's max speed.
    this.gameHud.setGaugeFrame((int) (player.body.stepSize / player.getConfig().getMaxSpeed() * 100.0F));
    this.gameHud.currentValue = (int) (totalScore * 1000.0F);
    // sequence shows the crash bonus as negative, or else the live combo, each minus 100 and only
    // when above zero: a combo of 0.25 shows 150. Otherwise the old value stays, and it is zeroed
    // only when neither a bonus nor a combo is active.
    if (bonusTimer > 0.0F) {
      int displayValue;
      if ((displayValue = bonusValue - 100) > 0) {
        this.gameHud.sequence = -displayValue;
      }
    } else {
      if (comboActive) {
        int displayValue;
        if ((displayValue = (int) (comboScore * 1000.0F) - 100) > 0) {
          this.gameHud.sequence = displayValue;
        }
      } else {
        this.gameHud.sequence = 0;
      }
    }

    this.gameHud.drawCountdown(graphics);
  }

  public void buildView() {
    this.gameHud = new ScoreBar(this.mainframe.getWidth(), this.mainframe.getHeight());
    this.gameHud.displayValue = targetScore;

    for (int index = 0; index < this.me; ++index) {
      this.gameHud.addPoint(this.board.getCar(index));
    }

    this.gameHud.setMinimapImage(this.tileMap.createMapImage());
    this.gameHud.rankDisplay = 0;
    this.gameHud.lapDisplay = lapCount;
    this.gameHud.countdownStep = 0;
  }

  /**
   * tickHeight is 15 px per 196 px of clip height, capped at 20, so a height of 176 gives 13.
   * extraGap, a seventh of the remaining space capped at 30, becomes every row's baseY, and the
   * rows are spaced by panelGap.
   */
  public void drawPanels(Graphics graphics) {
    int tickHeight;
    if ((tickHeight = 15 * graphics.getClipHeight() / 196) > 20) {
      tickHeight = 20;
    }

    int availableHeight;
    int baseGap;
    if (Settings.getRotation() == 0) {
      availableHeight = graphics.getClipHeight() - 4 * tickHeight * 2;
      baseGap = this.barPadding;
    } else {
      availableHeight = graphics.getClipWidth();
      baseGap = 4 * tickHeight * 2;
    }

    int extraGap;
    if ((extraGap = (availableHeight - baseGap) / 7) > 30) {
      extraGap = 30;
    }

    int panelGap = tickHeight * 2 + extraGap;
    int sideMargin = 10;
    // Built once from the first clip width and reused for every row. A later change in clip size
    // does not rebuild it.
    if (cachedStrip == null) {
      cachedStrip = Image.createImage(graphics.getClipWidth() - sideMargin * 2, tickHeight * 2);
      Graphics pixelBuffer;
      GameUtil.drawGradient((pixelBuffer = cachedStrip.getGraphics()), 0, 0, graphics.getClipWidth() - sideMargin * 2, tickHeight * 2, 0x555555, 0x999999, true);
      pixelBuffer.setColor(0x999999);
      pixelBuffer.fillRect(0, tickHeight, graphics.getClipWidth() - sideMargin * 2 - 1, tickHeight);
      pixelBuffer.setColor(0x777777);
      pixelBuffer.drawRect(0, 0, graphics.getClipWidth() - sideMargin * 2 - 1, tickHeight * 2 - 1);
    }

    // Banner and rows are drawn only when the rotation setting is 0.
    if (Settings.getRotation() == 0) {
      int currentScore = this.getCurrentScore();
      int bestScore = this.getComboInt();
      graphics.setColor(0x777777);
      if (this.hasWon()) {
        String statusText = "YOU WON!!";
        GameUtil.largeFont.drawString(graphics, statusText, (graphics.getClipWidth() - GameUtil.largeFont.measureString(statusText)) / 2, graphics.getClipHeight() / 12);
      } else {
        String statusText = "YOU LOST!!";
        GameUtil.largeRedFont.drawString(graphics, statusText, (graphics.getClipWidth() - GameUtil.largeRedFont.measureString(statusText)) / 2, graphics.getClipHeight() / 12);
      }

      this.drawStatRow(graphics, 1, 69, this.targetScore, sideMargin, extraGap, tickHeight, panelGap);
      this.drawStatRow(graphics, 2, 67, currentScore, sideMargin, extraGap, tickHeight, panelGap);
      this.drawStatRow(graphics, 3, 68, bestScore, sideMargin, extraGap, tickHeight, panelGap);
    }
  }

  public final void drawStatRow(Graphics graphics, int position, int labelId,
      int value, int sideMargin, int baseY, int tickHeight, int panelGap) {
    int rowY = baseY + panelGap * position;
    // Odd and even rows slide in opposite directions by slideOffset.
    int direction = position % 2 == 0 ? -1 : 1;
    int animShift = (int) (direction * this.slideOffset);
    graphics.drawImage(cachedStrip, sideMargin + animShift, rowY, 20);

    // (tickHeight - 7) / 2 centres a 7 px band in each half of the strip: tickHeight 13 puts it 3
    // px down. The label goes in the upper half, the value in the lower half, both right-aligned 6
    // px inside the margin.
    int labelY = baseY + position * panelGap + (tickHeight - 7) / 2;
    byte[] label = GameUtil.getGlyph(labelId);
    GameUtil.mainFont.drawBytes(graphics, label,
        graphics.getClipWidth() - sideMargin - 6 - GameUtil.mainFont.measureBytes(label) + animShift, labelY);

    int valueY = baseY + position * panelGap + tickHeight + (tickHeight - 7) / 2;
    GameUtil.mainFont.drawInt(graphics, value,
        graphics.getClipWidth() - sideMargin - 6 - GameUtil.mainFont.measureNumber(value) + animShift, valueY);
  }

  public final boolean hasWon() {
    if (this.getCurrentScore() >= this.targetScore) {
      return true;
    }

    return false;
  }

  public final int getCurrentScore() {
    return (int) (totalScore * 1000.0F);
  }

  public final int getComboInt() {
    return (int) (bestCombo * 1000.0F);
  }

  /**
   * Yields the larger of the current score and bestScore, treating a non-positive bestScore as
   * unset; getBonus applies the same rule to the best combo.
   */
  public final int clampScore(int bestScore) {
    if (bestScore <= 0 || this.getCurrentScore() > bestScore) {
      bestScore = this.getCurrentScore();
    }

    return bestScore;
  }

  public final int getBonus(int bestBonus) {
    if (bestBonus <= 0 || this.getComboInt() > bestBonus) {
      bestBonus = this.getComboInt();
    }

    return bestBonus;
  }

  /**
   * Right-aligns two rows at rightX: glyph 73 with newRank, and 9 px lower glyph 74 with oldRank.
   * They sit on a 20 px gradient box that is 8 px wider than the longer row.
   */
  public static void drawPanelFrame(Graphics graphics, ImageFont font,
      int newRank, int oldRank, int rightX, int topY) {
    int oldLabelW = font.measureBytes(GameUtil.getGlyph(73));
    int newLabelW = font.measureNumber(newRank);
    int oldRankW = font.measureBytes(GameUtil.getGlyph(74));
    int newRankW = font.measureNumber(oldRank);
    int panelW = Math.max(oldRankW + newRankW, oldLabelW + newLabelW);
    GameUtil.drawGradient(graphics, rightX - panelW - 4, topY, panelW + 8, 20, 0xCCCCCC, 0x999999, true);
    graphics.drawRect(rightX - panelW - 4, topY, panelW + 8, 20);
    topY += 2;
    font.drawBytes(graphics, GameUtil.getGlyph(73), rightX - oldLabelW - newLabelW, topY);
    font.drawInt(graphics, newRank, rightX - newLabelW, topY);
    font.drawBytes(graphics, GameUtil.getGlyph(74), rightX - oldRankW - newRankW, topY + 9);
    font.drawInt(graphics, oldRank, rightX - newRankW, topY + 9);
  }
}
