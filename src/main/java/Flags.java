final public class Flags {
	/**
	 * Always false, so the tilt bar stays off the HUD.
	 */
	public static boolean isEnabled() {
		return false;
	}

	/**
	 * Always false, so the options menu builds no hint selector.
	 */
	public static boolean isHintEnabled() {
		return false;
	}
}
