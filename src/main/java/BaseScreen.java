/*
 * Abstract base for Mainframe screens: subclasses supply update, paint, onEnter and key and action
 * handling, the show, hide, overlay, reset and pointer-press hooks do nothing by default, and
 * pointer input is routed into handleKey and handleAction.
 */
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

	public abstract void update(final float dt);

	public abstract void onEnter();

	public abstract void paint(final Graphics graphics);

	public void paintOverlay(final Graphics graphics) {
	}

	public abstract void handleKey(final int keyCode);

	public abstract void handleAction(final int action);

	public void reset() {
	}

	public void onPointerPressed(final int x, final int y) {
	}

	/**
	 * Each bottom corner square of 35 pixels forwards its own key code; on a view under 70 pixels
	 * wide one touch can fire both.
	 */
	public boolean handlePointer(final int x, final int y) {
		boolean handled = false;
		if (x < 35 && y > GameUtil.viewHeight - 35) {
			handled = true;
			this.handleKey(-202);
		}
		if (x > GameUtil.viewWidth - 35 && y > GameUtil.viewHeight - 35) {
			handled = true;
			this.handleKey(-203);
		}
		return handled;
	}

	public void onPointerTap(final int x, final int y) {
		this.handleAction(0);
	}
}
