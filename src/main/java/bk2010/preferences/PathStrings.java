package bk2010.preferences;

/**
 * Folders the emulator reads and writes, relative to the working directory. Each ends in '/',
 * since callers append file names. The ROM folder can be pointed elsewhere with the system
 * property bk2010.roms (e.g. -Dbk2010.roms=stubs/roms/).
 */
public final class PathStrings {
	/**
	 * The property is read once, when the class loads. Setting it later has no effect.
	 */
	public static final String romsPath = System.getProperty("bk2010.roms", "roms/");
	public static final String diskImagesPath = "disks/";
	public static final String tapeImagesPath = "tapes/";
	public static final String screenshotsPath = "screenshots/";

	private PathStrings() {
	}
}
