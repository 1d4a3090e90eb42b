package bk2010.preferences;

/**
 * Emulator window sizes, {width, height}, in the order of MachineConfiguration.screenSize. Index 5
 * is the one whole multiple of the 512x256 display, where smoothing is never needed.
 */
public final class ScreenSizes {
	/**
	 * Index 5, 1024x512, is exactly twice 512x256 in each direction.
	 */
	public static final int[][] sizes = {
		{640, 320}, {640, 480}, {800, 400}, {800, 600}, {960, 480}, {1024, 512}, {1280, 640}
	};

	private ScreenSizes() {
	}
}
