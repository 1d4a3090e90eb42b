package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.util.Arrays;

/** A multiple choice: one out of several possible values. */
public class Choice implements Cloneable {
	public final String subject;
	public final String[] choices;
	private int selected;

	/**
	 * Create a new choice preference
	 * @param name - the name that identifies the choice
	 * @param choices - supposed alternatives the choice represents. Should be both sensible and brief.
	 */
	public Choice(String name, String[] choices) {
		this.subject = name;
		this.choices = choices;
		// The default selection is the last alternative; an empty array gives -1 and
		// getSelectedName then throws.
		this.selected = choices.length - 1;
	}

	/** Return an array of all possible choice strings. */
	public String[] strings() {
		return choices;
	}
	
	/** Selects the provided choice number. */
	public void select(int n) {
		// Out-of-range numbers are silently ignored.
		if(n >= 0 && n < choices.length)
			selected = n;
	}

	/** Selects the requested choice by name where possible, if the name is known.
	 *  (Case insenstive non-blank match.)
	 *  @return true if the selection succeeded
	 */
	public boolean select(String value) {
		// Both sides are trimmed, so " Fast " matches "fast".
		value = value.trim();
		for(int i = 0; i < choices.length; i++) {
			String choice = choices[i].trim();
			if(choice.equalsIgnoreCase(value)){
				selected = i;
				return true;
			}
		}
		return false;
	}

	public int getSelected() {
		return selected;
	}
	
	public String getSelectedName() {
		// Depends on selected always being a valid index, which select(int) preserves.
		return choices[selected];
	}

	public void saveTo(ConfigFile cf, String prefix) {
		String fullName = prefix + subject;
		Setting s = cf.getSetting(fullName);
		// Keeps the existing setting's comments so rewriting the file does not drop them.
		if(s == null)
			s = new Setting(fullName, getSelectedName(), "");
		else
			s = new Setting(s.name, getSelectedName(), s.comments);
		cf.setSetting(s);
	}

	public void readFrom(ConfigFile cf, String prefix) {
		String fullName = prefix + subject;
		Setting s = cf.getSetting(fullName);
		if(s == null || s.value.isEmpty())
			return;
		
		// An unknown value is reported and the previous selection stays.
		if( !select(s.value)) {
			System.out.println("Unknown value " + s.value + " for configuration setting " + fullName);
		}
	}
	
	@Override
	public Choice clone() {
		// The choices array is shared with the clone, not copied.
		Choice tmp = new Choice(subject, choices);
		tmp.selected = selected;
		return tmp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(choices);
		result = prime * result + selected;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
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
		Choice other = (Choice) obj;
		if (!Arrays.equals(choices, other.choices))
			return false;
		if (selected != other.selected)
			return false;
		if (subject == null) {
			if (other.subject != null)
				return false;
		} else if (!subject.equals(other.subject))
			return false;
		return true;
	}
	
}
