import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public Mainframe mainframe;

	public BaseScreen() {
		this.mainframe = null;
	}

	public BaseScreen(final Mainframe mainframe) {
		this.mainframe = null;
		this.mainframe = mainframe;
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public abstract void update(final float p0);

	public abstract void onEnter();

	public abstract void paint(final Graphics p0);

	public void paintOverlay(final Graphics graphics) {
	}

	public abstract void handleKey(final int p0);

	public abstract void handleAction(final int p0);

	public void reset() {
	}

	public void onPointerPressed(final int n, final int n2) {
	}

	/**
	 * Corner hot zones are 35 pixels square: bottom-left sends key -202 and bottom-right sends
	 * -203. Both can fire when the view is 70 pixels wide or less.
	 */
	public boolean handlePointer(final int n, final int n2) {
		boolean b = false;
		if (n < 35 && n2 > GameUtil.viewHeight - 35) {
			b = true;
			this.handleKey(-202);
		}
		if (n > GameUtil.viewWidth - 35 && n2 > GameUtil.viewHeight - 35) {
			b = true;
			this.handleKey(-203);
		}
		return b;
	}

	/**
	 * Any tap counts as action 0, wherever it lands.
	 */
	public void onPointerTap(final int n, final int n2) {
		this.handleAction(0);
	}
}
