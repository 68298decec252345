/**
 * Keeps a smoothed frame time: each update averages the stored milliseconds with the time since
 * the last update, so 40 stored and 60 elapsed give 50.
 */
public final class FrameTimer {
    public long lastTimestamp;
    public int elapsedMillis;

    public FrameTimer() {
        reset();
    }

    public final float getElapsedSeconds() {
        return this.elapsedMillis / 1000.0F;
    }

    public final void reset() {
        this.elapsedMillis = 0;
        this.lastTimestamp = System.currentTimeMillis();
    }

    public final void update() {
        long now = System.currentTimeMillis();
        this.elapsedMillis = (int) (this.elapsedMillis + (now - this.lastTimestamp)) / 2;
        this.lastTimestamp = now;
    }
}
