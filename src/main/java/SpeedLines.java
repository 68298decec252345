/*
 * Particle effect of short two-tone streaks drawn over the view while driving. Each streak keeps
 * its position in floats[i], and in ints[i] an age, a downward speed term, a sideways bias and a
 * length. update pushes streaks outward and down more strongly as absSpeed grows, and respawns any
 * that leave the area or outlive spawnRangeX. draw reads the smoothing and velocity values that
 * update leaves behind.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpeedLines extends Particles {

	private float smoothing;
	private float lastValue;
	private float velocity;
	
	public SpeedLines(int width, int height, int count) throws IOException {
		super(width, height, count);
		this.smoothing = 0f;
		this.lastValue = 0f;
		this.velocity = 0f;
	}
	
	public final void initParticles() {
		for (int i = 0; i < count; ++i) {
			ints[i] = new int[4];
			floats[i] = new float[2];
			resetLine(i);
		}
	}
	
	private void resetLine(int i) {
		// spawnRangeX is a shared static, so every particle system sees it set to 50 here.
		Particles.spawnRangeX = 50;
		floats[i][0] = random.nextInt(width);
		floats[i][1] = random.nextInt(height);
		ints[i][0] = random.nextInt(Particles.spawnRangeX);
		ints[i][1] = random.nextInt(Particles.spawnRangeY);
		// Sideways bias in -99..100 and streak length in 4..7 pixels.
		ints[i][2] = 100 - random.nextInt(200);
		ints[i][3] = 4 + random.nextInt(4);
	}

	public final void update(float dt, float absSpeed, float speed) {
		checkOrientation();
		int passedTime = (int)(dt * 60f);
		if (absSpeed > 1f) absSpeed = 1f;
		
		// Running average that settles at absSpeed / 3: starting from 0 with absSpeed 1, it goes
		// 1/6, 1/4, 7/24 and on toward 1/3.
		smoothing = (smoothing + absSpeed / 3f) / 2f;
		// Rate of change of speed per unit of dt; draw adds it to the horizontal extent of every
		// streak.
		velocity = -(lastValue - speed) / dt;
		lastValue = speed;
		
		for (int i = 0; i < count; ++i) {
			float xPos = floats[i][0];
			// Ranges from -90 at the left edge to +90 at the right, so as speed rises streaks are
			// pushed away from the vertical centre line.
			float scale = 180f * (xPos - width / 2f) / (float)width;
			
			float yPos = floats[i][1];
			// Distance below the line at two fifths of the height; with speed, streaks under it
			// fall faster and those above it slow down.
			float yPosDelta = yPos - (height * 2f / 5f);
			
			ints[i][1] += absSpeed * 10f;
			if (ints[i][1] > 100) ints[i][1] = 100;
			
			ints[i][0] += (int)(passedTime);
			
			float xVel = (absSpeed * scale * 2f * width + ints[i][2] * 10);
			floats[i][0] += (dt) * xVel / 250f;
			floats[i][1] += dt * (ints[i][1] / 6.0f + 100f + absSpeed * yPosDelta * 4f);
			
			// ints[i][0] counts frames since respawn, as dt * 60 truncated, so streaks also expire
			// after about 50 frames.
			if ((floats[i][1] > height) || (floats[i][0] > width) || (floats[i][1] < 0) || (floats[i][0] < 0) || (ints[i][0] > Particles.spawnRangeX)) {
				resetLine(i);
			}
			
		}
	}

	public final void draw(Graphics g) {
		int oldColor = g.getColor();
		for (int i = 0; i < count; ++i) {
			g.setColor(0x00948D97);
			float xPos = floats[i][0];
			float scale = 180f * (xPos - width / 2f) / (float)width;
			
			if (Settings.getOrientation() == 0) {
				g.drawLine((int)floats[i][0], (int)floats[i][1], (int)floats[i][0] + (int)((velocity * 70f + smoothing * 2f * scale * width + ints[i][2] * 20) / 1000), (int)floats[i][1] + ints[i][3]);
				g.setColor(0x007B7563);
				g.drawLine((int)floats[i][0], (int)floats[i][1], (int)floats[i][0] + (int)((velocity * 70f + smoothing * 2f * scale * width + ints[i][2] * 20) / 1000) + 1, (int)floats[i][1] + ints[i][3]);
			} else
			if (Settings.getOrientation() == 1) {
				// Rotated layouts map (x, y) to (clipWidth - y, x) here and, in the else branch,
				// to (y, clipHeight - x).
				g.drawLine(g.getClipWidth() - (int)floats[i][1], (int)floats[i][0], g.getClipWidth() - ((int)floats[i][1] + ints[i][3]), (int)floats[i][0] + (int)((velocity * 70f + smoothing * 2f * scale * width + ints[i][2] * 20) / 1000));
				g.setColor(0x007B7563);
				g.drawLine(g.getClipWidth() - (int)floats[i][1], (int)floats[i][0], g.getClipWidth() - ((int)floats[i][1] + ints[i][3]), (int)floats[i][0] + (int)((velocity * 70f + smoothing * 2f * scale * width + ints[i][2] * 20) / 1000) + 1);
			} else {
				g.drawLine((int)floats[i][1], g.getClipHeight()-(int)floats[i][0], (int)floats[i][1] + ints[i][3], g.getClipHeight()- ((int)floats[i][0] + (int)((velocity * 70f + smoothing * 2f * scale * width + ints[i][2] * 20) / 1000)) );
				g.setColor(0x007B7563);
				g.drawLine((int)floats[i][1], g.getClipHeight()-(int)floats[i][0], (int)floats[i][1] + ints[i][3], g.getClipHeight()- ((int)floats[i][0] + (int)((velocity * 70f + smoothing * 2f * scale * width + ints[i][2] * 20) / 1000) + 1) );
			}
		}

		g.setColor(oldColor);
	}		

}
