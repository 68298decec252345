import javax.microedition.lcdui.Graphics;

/**
 * Full-screen open and close transition: black bands that leave the screen from the middle
 * (mode 1, opening) or close over it (mode 2, closing), one step per update.
 */
public final class FlameEffect {
    private static int maxFrames = 10;
    private static int frame = 0;
    private static byte mode = 0;

    public static void setMaxFrames(int frames) {
        maxFrames = frames;
    }

    public static void setMode(byte newMode) {
        mode = newMode;
        frame = 0;
    }

    public static void step() {
        if (frame < maxFrames) {
            frame++;
        }
    }

    public static boolean isFinished() {
        return frame >= maxFrames;
    }

    public static void render(Graphics g, int x, int y) {
        // Mode 0, the state after release, draws nothing.
        if (mode != 1 && mode != 2) {
            return;
        }
        // Band height grows linearly to half the view. Frame 5 of 10 with a view height of 320
        // gives 160 * 5 / 10 = 80 pixels per band. The guard avoids dividing by zero frames.
        int covered = maxFrames <= 0 ? 0 : (GameUtil.viewHeight / 2) * frame / maxFrames;
        if (mode == 1) {
            // Opening runs the same bands backwards, from half the view down to nothing.
            covered = GameUtil.viewHeight / 2 - covered;
        }
        g.setColor(0);
        g.fillRect(x, y, GameUtil.viewWidth, covered);
        g.fillRect(x, y + GameUtil.viewHeight - covered, GameUtil.viewWidth, covered);
    }

    public static void release() {
        mode = 0;
        frame = 0;
    }
}
