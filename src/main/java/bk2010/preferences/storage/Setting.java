package bk2010.preferences.storage;

/** One "name = value" line of a configuration file, with the comment lines written before it. */
public class Setting {
	public final String name;
	public final String value;
	/** Comment lines, each ending in a newline, or empty. */
	public final String comments;

	/**
	 * Settings are immutable, so a new value means a new Setting carrying the old comments, as
	 * OnOff.saveTo does.
	 */
	public Setting(String name, String value, String comments) {
		this.name = name;
		this.value = value;
		this.comments = comments;
	}
}
