import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SequenceBoard extends ScoreScreen {
    public static int remaining = 0;
    public static int[] counts = null;

    public SequenceBoard() {
        titleId = 61;
        GameScreen3.turboEnabled = false;
    }

    public SequenceBoard(Mainframe mf) {
        super(mf);
        GameScreen3.turboEnabled = false;
    }

    public final void loadLevel() throws IOException {
        InputStream dis = ResourceArchive.open(LevelConfig.resourcePath);
        dis.skip(LevelConfig.streamOffset);
        // Bytes are read in a fixed order; an unread byte would shift every later field.
        LevelConfig.difficulty = StreamReader.readUnsignedByteOrMinus(dis);
        LevelConfig.hasColors = StreamReader.readUnsignedByteOrMinus(dis) > 0;
        if (LevelConfig.firstChoice == -10) {
            LevelConfig.firstChoice = StreamReader.readUnsignedByteOrMinus(dis);
        } else {
            // The byte is still consumed so the following fields stay aligned.
            StreamReader.readUnsignedByteOrMinus(dis);
        }
        LevelConfig.variant = StreamReader.readUnsignedByteOrMinus(dis);
        LevelConfig.opponentCount = StreamReader.readUnsignedByteOrMinus(dis);
        LevelConfig.opponents = new int[LevelConfig.opponentCount];

        // pick distinct opponents, none equal to the first choice
        boolean valid;
        for (int i = 0; i < LevelConfig.opponentCount; i++) {
            // Draws from 0..3 until unused and not the first choice; with firstChoice in 0..3 more
            // than 3 opponents never finish, and more than 4 never finish in any case.
            do {
                valid = true;
                LevelConfig.opponents[i] = KORa.rand.nextInt(4);
                if (LevelConfig.opponents[i] == LevelConfig.firstChoice) {
                    valid = false;
                } else {
                    for (int j = 0; j < i; j++) {
                        if (LevelConfig.opponents[i] == LevelConfig.opponents[j]) {
                            valid = false;
                        }
                    }
                }
            } while (!valid);
        }

        LevelConfig.version = LevelConfig.opponentCount;
        counts = new int[LevelConfig.version];
        for (int i = 0; i < LevelConfig.version; i++) {
            counts[i] = 0;
        }
        // Opponents plus the player.
        remaining = LevelConfig.opponentCount + 1;
        dis.close();
    }

    private void moveToFront(int racer, int slot) {
        for (int i = 0; i < playerCount; i++) {
            if (order[i] == racer) {
                // Swaps the racer with the one now in the slot, keeping order a permutation.
                order[i] = order[slot];
            }
        }
        order[slot] = racer;
    }

    public final void updateScores(float delta) {
        super.updateScores(delta);
        for (int i = 0; i < playerCount; i++) {
            if (players.getObject(i).getPassedCheckpoint() >= 0) {
                counts[players.getObject(i).getPassedCheckpoint()]++;
                // Once the count for a checkpoint reaches opponentCount minus its index, e.g. 3
                // opponents at checkpoint 1 need 2 passes, every live racer at or behind it is
                // eliminated.
                if (counts[players.getObject(i).getPassedCheckpoint()] == LevelConfig.opponentCount - players.getObject(i).getPassedCheckpoint()) {
                    for (int j = 0; j < playerCount; j++) {
                        if (!players.getObject(j).dead && players.getObject(j).checkpoint <= players.getObject(i).getPassedCheckpoint()) {
                            if (j != currentIndex) {
                                renderer.hidePlayer(playerNames[j]);
                            }
                            players.getObject(j).setDead();
                            // Elimination takes the slot equal to that same count, so earlier
                            // eliminations end up lower in the order.
                            moveToFront(j, LevelConfig.opponentCount - players.getObject(i).getPassedCheckpoint());
                            remaining--;
                            renderer.remainingDisplay = remaining;
                        }
                    }
                }
            }
        }
    }

    public final void drawRow(Graphics g, int rank, int offsetX, int margin, int rowHeight, int rowSpacing, int top, int areaSize) {
        if (Settings.getOrientation() == 0) {
            // Eliminated racers below the top row show a glyph instead of a time.
            if (players.getObject(order[rank]).dead && rank > 0) {
                GameUtil.mainFont.drawInt(g, GameUtil.getGlyph(97), offsetX + g.getClipWidth() - margin - (rowHeight - 7) / 2 - GameUtil.mainFont.measureNumber(GameUtil.getGlyph(97)), rank * rowSpacing + top + rowHeight + (rowHeight - 7) / 2);
                return;
            }
            int time = 0;
            if (players.getObject(order[rank]).dead) {
                // The time gap is drawn only once the racer is dead, in this orientation alone;
                // the other orientations always draw it.
                time = players.getObject(order[rank]).tickCount - players.getObject(order[0]).tickCount;
            }
            GameUtil.mainFont.drawSignedClock(g, time, offsetX + g.getClipWidth() - margin - (rowHeight - 7) / 2 - GameUtil.mainFont.measureSignedClock(time), rank * rowSpacing + top + rowHeight + (rowHeight - 7) / 2);
        } else if (Settings.getOrientation() == 1) {
            if (players.getObject(order[rank]).dead && rank > 0) {
                GameUtil.mainFont.drawInt(g, GameUtil.getGlyph(97), g.getClipWidth() - (rank * rowSpacing + top + rowHeight + 4), offsetX + areaSize - margin - 4 - GameUtil.mainFont.measureNumber(GameUtil.getGlyph(97)));
                return;
            }
            int time = players.getObject(order[rank]).tickCount - players.getObject(order[0]).tickCount;
            GameUtil.mainFont.drawSignedClock(g, time, g.getClipWidth() - (rank * rowSpacing + top + rowHeight + 4), offsetX + areaSize - margin - 4 - GameUtil.mainFont.measureSignedClock(time));
        } else if (Settings.getOrientation() == 3) {
            if (players.getObject(order[rank]).dead && rank > 0) {
                GameUtil.mainFont.drawInt(g, GameUtil.getGlyph(97), rank * rowSpacing + top + rowHeight + 4, offsetX + margin + 4 + GameUtil.mainFont.measureNumber(GameUtil.getGlyph(97)));
                return;
            }
            int time = players.getObject(order[rank]).tickCount - players.getObject(order[0]).tickCount;
            GameUtil.mainFont.drawSignedClock(g, time, rank * rowSpacing + top + rowHeight + 4, offsetX + margin + 4 + GameUtil.mainFont.measureSignedClock(time));
        }
    }

    public final boolean isOwnTurn() {
        if (order[0] == currentIndex) return true;
        return false;
    }

    public final int clampScore(int score) {
        if (!isOwnTurn()) {
            return score;
        } else if (score > 0 && (getCurrentScore() <= 0 || getCurrentScore() >= score)) {
            return score;
        } else {
            return getCurrentScore();
        }
    }

    public final int getBonus(int value) {
        // Zero or negative values, or values above a positive maximum, become the maximum.
        if (value <= 0 || (getMaxValue() > 0 && getMaxValue() < value)) {
            value = getMaxValue();
        }
        return value;
    }
}
