/*
 * Simulates a screen-space particle field that drifts with wind and heading changes and is drawn
 * as one of three sprites per particle. Per particle, ints holds an age counter, a size from 0 to
 * 100, a horizontal drift and a cutoff height, and floats holds x and y. update moves every
 * particle and respawns any that leave the box or pass its cutoff. draw maps the coordinates for
 * the current orientation, and all instances share the sprite images, which are loaded once.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Particles {
    // Short-lived particle system used for dust/effects.
    private static Image[] spriteImages = null;
    public int[][] ints = null;
    public float[][] floats = null;
    public int count = 0;
    public int width = 0;
    public int height = 0;
    public Random random = null;
    public static int spawnRangeX = 200;
    public static int spawnRangeY = 100;

    private float smoothedWind = 0.0f;
    private float lastHeading = 0.0f;
    // What view mode we currently are in (tracked to detect change)
    public int lastMode = 0;

    public Particles(int densityDenom, int screenW, int screenH) throws IOException {
        this.random = new Random();
        // Count scales with screen area. Example: density 2 on 240 by 320 gives 153600 / 30000,
        // truncated to 5.
        int particleCount = (densityDenom * screenW * screenH) / 30000;
        this.count = particleCount;
        this.ints = new int[particleCount][];
        this.floats = new float[this.count][];
        this.width = screenW;
        this.height = screenH;
        initParticles();
    }

    public Particles(String name, int densityDenom, int screenW, int screenH) throws IOException {
        this(densityDenom, screenW, screenH);
        // Loads name0.png to name2.png only on the first named construction; an IOException
        // propagates to the caller.
        if (spriteImages == null) {
            spriteImages = new Image[3];

            for (int idx = 0; idx < spriteImages.length; idx++) {
                String resPath = name + idx + ".png";
                InputStream in = ResourceArchive.open(resPath);
                spriteImages[idx] = Image.createImage(in);
                in.close();
            }
        }
    }

    public void initParticles() {
        for (int i = 0; i < this.count; i++) {
            this.ints[i] = new int[4];
            this.floats[i] = new float[2];
            respawn(i);
        }
    }

    /**
     * set the particle idx to be initialized
     */
    private void respawn(int idx) {
        // New particles start anywhere across the width but only in the upper half of the height.
        this.floats[idx][0] = Particles.this.random.nextInt(Particles.this.width);
        this.floats[idx][1] = Particles.this.random.nextInt(Particles.this.height / 2);
        this.ints[idx][0] = Particles.this.random.nextInt(Particles.spawnRangeX);
        this.ints[idx][1] = Particles.this.random.nextInt(Particles.spawnRangeY);
        // Drift ranges from -99 to 100, and the cutoff lies 30 pixels above a point in the lower
        // half of the view.
        this.ints[idx][2] = 100 - Particles.this.random.nextInt(200);
        this.ints[idx][3] = GameUtil.viewHeight / 2 + Particles.this.random.nextInt(GameUtil.viewHeight / 2) - 30;
    }

    public final void checkOrientation() {
        if (Settings.getOrientation() != this.lastMode) {
            // Width and height are swapped only when the parity changes, as between 0 and 1, since
            // orientations 0 and 2 share one shape and 1 and 3 the other.
            if (Settings.getOrientation() % 2 != this.lastMode % 2) {
                int tmp = this.width;
                this.width = this.height;
                this.height = tmp;
            }

            this.lastMode = Settings.getOrientation();
        }

    }

    public void update(float dt, float wind, float heading) {
        this.checkOrientation();
        // Truncates elapsed time to whole frames, e.g. dt 0.05 gives 3.
        int frames = (int) (dt * 60.0f);
        if (wind > 1) {
            wind = 1;
        }

        // Wind is capped at 1 but has no lower bound. Halving toward wind/3 smooths it: from 0
        // with wind 0.9 the result is 0.15.
        this.smoothedWind = (this.smoothedWind + wind / 3.0f) / 2.0f;
        float headingDelta = heading - this.lastHeading;
        this.lastHeading = heading;

        for (int i = 0; i < this.count; ++i) {
            // Offsets from the point at mid-width and two-fifths height, so the wind terms push
            // particles away from that point.
            float dxFactor = this.floats[i][0] - this.width / 2.0f;
            float dyFactor = this.floats[i][1] - 2 * this.height / 5.0f;
            // Wind keeps adding to size, which stays within 0..100 so bucketOf picks a sprite.
            this.ints[i][1] = (int) ((float) this.ints[i][1] + wind * 10.0f);
            if (this.ints[i][1] > 100) {
                this.ints[i][1] = 100;
            } else if (this.ints[i][1] < 0) {
                this.ints[i][1] = 0;
            }

            this.ints[i][0] += frames;
            // The heading term is truncated to an integer, so small turns or light smoothed wind
            // add nothing.
            this.floats[i][0] += dt * (wind * dxFactor * 2.0f * (float) this.width + (float) (this.ints[i][2] * 10)) / 250.0f + (int) (5.0f * this.smoothedWind * headingDelta);
            this.floats[i][1] += dt * ((float) this.ints[i][1] / 6.0f + 50.0f + wind * dyFactor * 3.0f);
            if (this.floats[i][1] > (float) this.height || this.floats[i][0] > (float) this.width || this.floats[i][1] < 0.0f || this.floats[i][0] < 0.0f || this.floats[i][1] > (float) this.ints[i][3]) {
                respawn(i);
            }
        }

    }

    public static int bucketOf(int idx) {
        // With spawnRangeY at 100 the divisor is 34, so sizes 0 to 33 pick sprite 0, 34 to 67
        // sprite 1 and 68 to 100 sprite 2.
        return idx / (Particles.spawnRangeY / 3 + 1);
    }

    public void draw(Graphics g) {
        for (int i = 0; i < this.count; ++i) {
            if (Settings.getOrientation() == 0) {
                g.drawImage(spriteImages[bucketOf(this.ints[i][1])], (int) this.floats[i][0], (int) this.floats[i][1], 20);
            } else if (Settings.getOrientation() == 1) {
                // Orientations 1 and 3 rotate the field in opposite directions by swapping the
                // axes and mirroring against the clip size. Any other orientation value draws
                // nothing.
                g.drawImage(spriteImages[bucketOf(this.ints[i][1])], g.getClipWidth() - (int) this.floats[i][1], (int) this.floats[i][0], 20);
            } else if (Settings.getOrientation() == 3) {
                g.drawImage(spriteImages[bucketOf(this.ints[i][1])], (int) this.floats[i][1], g.getClipHeight() - (int) this.floats[i][0], 20);
            }
        }

    }
}
