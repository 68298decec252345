/*
 * Runs an elimination race score screen. loadLevel reads the level header, picks random opponents
 * and sizes the per-checkpoint counters. updateScores tallies each checkpoint passage, and once
 * enough cars have passed a checkpoint it eliminates the cars still behind it. Each eliminated car
 * is placed in a slot of teams counted down from the back. drawRow shows each row's time relative
 * to teams[0], or a fixed glyph for eliminated rows below the top.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SequenceBoard extends ScoreScreen {
    public static int remaining = 0;
    public static int[] counts = null;

    public SequenceBoard() {
        titleTextId = 61;
        Player2.turbo = false;
    }

    public SequenceBoard(Mainframe mf) {
        super(mf);
        Player2.turbo = false;
    }

    public final void loadLevel() throws IOException {
        InputStream dis = ResourceArchive.open(GameScreen3.levelFile);
        // The header is read as consecutive bytes: difficulty, mirrored flag, player car, opponent
        // level and opponent count.
        dis.skip(GameScreen3.levelOffset);
        GameScreen3.difficulty = StreamReader.readUnsignedByteOrMinus(dis);
        GameScreen3.mirrored = StreamReader.readUnsignedByteOrMinus(dis) > 0;
        // -10 means no car chosen yet; otherwise the stored byte is still read so the later fields
        // stay aligned.
        if (GameScreen3.curPlayerInUse == -10) {
            GameScreen3.curPlayerInUse = StreamReader.readUnsignedByteOrMinus(dis);
        } else {
            StreamReader.readUnsignedByteOrMinus(dis);
        }
        GameScreen3.opponentLevel = StreamReader.readUnsignedByteOrMinus(dis);
        GameScreen3.opponentCount = StreamReader.readUnsignedByteOrMinus(dis);
        GameScreen3.opponentCars = new int[GameScreen3.opponentCount];

        // pick distinct opponents, none equal to the first choice
        boolean valid;
        // Ids come from 0 to 3, so with the player's id in that range at most three distinct
        // opponents exist; a larger opponentCount would loop forever.
        for (int i = 0; i < GameScreen3.opponentCount; i++) {
            do {
                valid = true;
                GameScreen3.opponentCars[i] = KORa.rand.nextInt(4);
                if (GameScreen3.opponentCars[i] == GameScreen3.curPlayerInUse) {
                    valid = false;
                } else {
                    for (int j = 0; j < i; j++) {
                        if (GameScreen3.opponentCars[i] == GameScreen3.opponentCars[j]) {
                            valid = false;
                        }
                    }
                }
            } while (!valid);
        }

        GameScreen3.laps = GameScreen3.opponentCount;
        // One counter per checkpoint index, from 0 to opponentCount - 1.
        counts = new int[GameScreen3.laps];
        for (int i = 0; i < GameScreen3.laps; i++) {
            counts[i] = 0;
        }
        // Counts the player plus every opponent.
        remaining = GameScreen3.opponentCount + 1;
        dis.close();
    }

    /**
     * Puts racer at slot and moves the previous occupant to racer's old place. For example, teams
     * [2,0,1,3] with racer 0 and slot 3 becomes [2,3,1,0].
     */
    private void moveToFront(int racer, int slot) {
        for (int i = 0; i < me; i++) {
            if (teams[i] == racer) {
                teams[i] = teams[slot];
            }
        }
        teams[slot] = racer;
    }

    public final void updateScores(float delta) {
        super.updateScores(delta);
        for (int i = 0; i < me; i++) {
            if (board.getCar(i).getPassedCheckpoint() >= 0) {
                counts[board.getCar(i).getPassedCheckpoint()]++;
                // The threshold falls as checkpoints advance. With 3 opponents, checkpoint 0
                // triggers when 3 cars have passed it and fills slot 3; checkpoint 1 triggers at 2
                // and fills slot 2.
                if (counts[board.getCar(i).getPassedCheckpoint()] == GameScreen3.opponentCount - board.getCar(i).getPassedCheckpoint()) {
                    for (int j = 0; j < me; j++) {
                        // Every living car that has not gone beyond this checkpoint is eliminated,
                        // and each one is placed in the same slot.
                        if (!board.getCar(j).dead && board.getCar(j).checkpoint <= board.getCar(i).getPassedCheckpoint()) {
                            if (j != curPlayer) {
                                // The message is shown only for opponents, not for the player's
                                // own car.
                                gameHud.setMessage(players[j]);
                            }
                            board.getCar(j).setDead();
                            moveToFront(j, GameScreen3.opponentCount - board.getCar(i).getPassedCheckpoint());
                            remaining--;
                            // The HUD lap counter shows how many racers are left.
                            gameHud.lapCount = remaining;
                        }
                    }
                }
            }
        }
    }

    public final void drawRow(Graphics g, int rank, int offsetX, int margin, int rowHeight, int rowSpacing, int top, int areaSize) {
        if (Settings.getOrientation() == 0) {
            // Eliminated rows below the top show glyph 97 instead of a time.
            if (board.getCar(teams[rank]).dead && rank > 0) {
                GameUtil.mainFont.drawBytes(g, GameUtil.getGlyph(97), offsetX + g.getClipWidth() - margin - (rowHeight - 7) / 2 - GameUtil.mainFont.measureBytes(GameUtil.getGlyph(97)), rank * rowSpacing + top + rowHeight + (rowHeight - 7) / 2);
                return;
            }
            int time = 0;
            // In this orientation a living car's time is 0; an eliminated car shows its gap to
            // teams[0].
            if (board.getCar(teams[rank]).dead) {
                time = board.getCar(teams[rank]).tickCount - board.getCar(teams[0]).tickCount;
            }
            GameUtil.mainFont.drawSignedClock(g, time, offsetX + g.getClipWidth() - margin - (rowHeight - 7) / 2 - GameUtil.mainFont.measureSignedClock(time), rank * rowSpacing + top + rowHeight + (rowHeight - 7) / 2);
        } else if (Settings.getOrientation() == 1) {
            // In orientations 1 and 3 the screen is rotated: the row offset becomes the x
            // coordinate and the margin the y coordinate.
            if (board.getCar(teams[rank]).dead && rank > 0) {
                GameUtil.mainFont.drawBytes(g, GameUtil.getGlyph(97), g.getClipWidth() - (rank * rowSpacing + top + rowHeight + 4), offsetX + areaSize - margin - 4 - GameUtil.mainFont.measureBytes(GameUtil.getGlyph(97)));
                return;
            }
            int time = board.getCar(teams[rank]).tickCount - board.getCar(teams[0]).tickCount;
            GameUtil.mainFont.drawSignedClock(g, time, g.getClipWidth() - (rank * rowSpacing + top + rowHeight + 4), offsetX + areaSize - margin - 4 - GameUtil.mainFont.measureSignedClock(time));
        } else if (Settings.getOrientation() == 3) {
            if (board.getCar(teams[rank]).dead && rank > 0) {
                GameUtil.mainFont.drawBytes(g, GameUtil.getGlyph(97), rank * rowSpacing + top + rowHeight + 4, offsetX + margin + 4 + GameUtil.mainFont.measureBytes(GameUtil.getGlyph(97)));
                return;
            }
            int time = board.getCar(teams[rank]).tickCount - board.getCar(teams[0]).tickCount;
            GameUtil.mainFont.drawSignedClock(g, time, rank * rowSpacing + top + rowHeight + 4, offsetX + margin + 4 + GameUtil.mainFont.measureSignedClock(time));
        }
    }

    public final boolean hasWon() {
        if (teams[0] == curPlayer) return true;
        return false;
    }

    /**
     * If the player won, returns the smaller positive of score and the current score. For example,
     * with current 120: score 100 gives 100, score 150 gives 120, and score 0 gives 120. If the
     * player did not win, score is returned unchanged.
     */
    public final int clampScore(int score) {
        if (!hasWon()) {
            return score;
        } else if (score > 0 && (getCurrentScore() <= 0 || getCurrentScore() >= score)) {
            return score;
        } else {
            return getCurrentScore();
        }
    }

    public final int getBonus(int value) {
        // Replaces non-positive values, and values above a positive maximum, with the maximum. For
        // example, with max 50: 70 gives 50 and -1 gives 50; with max 0, 70 stays 70.
        if (value <= 0 || (getMaxValue() > 0 && getMaxValue() < value)) {
            value = getMaxValue();
        }
        return value;
    }
}
