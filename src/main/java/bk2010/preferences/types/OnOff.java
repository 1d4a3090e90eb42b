/*
 * A yes/no preference kept in a ConfigFile as "On" or "Off" under prefix plus name. saveTo keeps
 * the comment lines of a setting already in the file. readFrom changes the state only on a
 * recognised value, so a constructor default survives a missing, empty or unknown entry. Name and
 * state alone decide clone, equals and hashCode.
 */
package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

/** A yes/no preference, stored as "On" or "Off". */
public class OnOff implements Cloneable {
	private static final String ON = "On", OFF = "Off";

	public final String name;
	private boolean state;

	/** Create a new switch that is off. */
	public OnOff(String name) {
		this(name, false);
	}

	public OnOff(String name, boolean state) {
		this.name = name;
		this.state = state;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public void saveTo(ConfigFile cf, String prefix) {
		String fullName = prefix + name;
		// An existing setting is replaced by a new one that keeps its name and comments, so saving
		// doesn't drop the file's notes.
		Setting s = cf.getSetting(fullName);
		String value = state ? ON : OFF;
		if(s == null)
			s = new Setting(fullName, value, "");
		else
			s = new Setting(s.name, value, s.comments);
		cf.setSetting(s);
	}

	public void readFrom(ConfigFile cf, String prefix) {
		String fullName = prefix + name;
		Setting s = cf.getSetting(fullName);
		// An absent or empty value leaves the state as it is; case is ignored below, so "on" and
		// "ON" also count.
		if(s == null || s.value.isEmpty())
			return;

		// An unknown value is reported and the previous state stays.
		if(s.value.equalsIgnoreCase(ON))
			state = true;
		else if(s.value.equalsIgnoreCase(OFF))
			state = false;
		else
			System.out.println("Unknown value " + s.value + " for configuration setting " + fullName);
	}

	@Override
	public OnOff clone() {
		return new OnOff(name, state);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (state ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OnOff other = (OnOff) obj;
		if (state != other.state)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
