/*
 * Draws a black background with twinkling stars. update gives each star a random brightening or
 * dimming speed for a short lifetime, and render spreads the stars out from the view centre by
 * drift.
 */
import javax.microedition.lcdui.Graphics;

public final class StarField {
    private int[] xs = null;
    private int[] ys = null;
    private float[] brightness = null;
    private int[] widths = null;
    private int[] heights = null;
    private float[] lifetimes = null;
    private int[] speeds = null;
    private float drift = 0.0F;

    public StarField() {
        // One star per thousand pixels, truncated; for example, 240x320 gives 76.
        int capacity = (int) (GameUtil.viewWidth * GameUtil.viewHeight * 0.001F);
        xs = new int[capacity];
        ys = new int[capacity];
        brightness = new float[capacity];
        widths = new int[capacity];
        heights = new int[capacity];
        lifetimes = new float[capacity];
        speeds = new int[capacity];
        for (int i = 0; i < capacity; i++) {
            xs[i] = KORa.rand.nextInt(GameUtil.viewWidth);
            ys[i] = KORa.rand.nextInt(GameUtil.viewHeight);
            brightness[i] = KORa.rand.nextFloat() * 255.0F;
            // Width is 1 only when 17 is drawn, otherwise 0. A width of 1 limits the height draw
            // to 0..16, which always yields 0, so at most one side is 1. A 0x0 drawRect still
            // lights one pixel.
            widths[i] = KORa.rand.nextInt(18) / 17;
            heights[i] = KORa.rand.nextInt(18 - widths[i]) / 17;
        }
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        int drawX = 0;
        int drawY = 0;
        for (int i = 0; i < brightness.length; i++) {
            // Each star moves away from the centre in proportion to its distance. For example, x
            // 200 in a 240-wide view with drift 0.1 is drawn at 200 + 0.1*80 = 208.
            drawX = (int) (xs[i] + drift * (xs[i] - GameUtil.viewWidth / 2.0F));
            drawY = (int) (ys[i] + drift * (ys[i] - GameUtil.viewHeight / 2.0F));
            // Blue lags 80 behind red and green, giving a warm tint; stars at or below 80 get no
            // blue.
            g.setColor((int) brightness[i], (int) brightness[i], (int) brightness[i] > 80 ? (int) brightness[i] - 80 : 0);
            g.drawRect(drawX, drawY, widths[i], heights[i]);
        }
    }

    public final void update(float dt, float delta) {
        // At delta 0.4 the stars sit at their stored positions.
        drift = delta - 0.4F;
        for (int i = 0; i < brightness.length; i++) {
            if (lifetimes[i] <= 0.0F) {
                // Lifetimes start at 0, so the first update assigns every star a speed in -11..10
                // and a lifetime of 0.1 to 0.6 seconds.
                speeds[i] = 10 - KORa.rand.nextInt(22);
                lifetimes[i] = (0.2F + KORa.rand.nextFloat()) / 2.0F;
            }
            // Brightness changes by 20 per second per unit of speed and is clamped to 0..255.
            brightness[i] += 20.0F * dt * speeds[i];
            if (brightness[i] > 255.0F) brightness[i] = 255.0F;
            if (brightness[i] < 0.0F) brightness[i] = 0.0F;
            lifetimes[i] -= dt;
        }
    }
}
