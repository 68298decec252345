final public class Flags {
	/**
	 * Always false, so any path-debug display stays off.
	 */
	public static boolean DISPLAY_FONT_PATH_DEBUG() {
		return false;
	}
}
