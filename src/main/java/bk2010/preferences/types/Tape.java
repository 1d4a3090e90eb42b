package bk2010.preferences.types;

import bk2010.preferences.PathStrings;
import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.io.File;

/** The emulated cassette tape and tape subsystem settings. */
public class Tape {
	/**
	 * Fixed at construction; the stored settings do not include it.
	 */
	public final boolean isOutput;
	/** Tape emulation status. */
	public OnOff useTape = new OnOff("Use tape", false);

	/** Motor enabled by software? */
	public OnOff motorControl = new OnOff("Enable motor control", true);
	
	/** Emulated source or sink for tape audio. */
	public File tapeFile;
	
	/**
	 * Create a new Tape preferences set.
	 * @param defaultFN File name of the tape image.
	 * @param toWrite True for output (RW) tapes, false for input (RO) ones.
	 */
	public Tape(String defaultFN, boolean toWrite) {
		this.isOutput = toWrite;
		tapeFile = new File(PathStrings.tapeImagesPath + defaultFN);
	}
	
	public Tape(File defaultFile, boolean toWrite) {
		this.isOutput = toWrite;
		tapeFile = defaultFile;
	}
	
	public void saveTo(ConfigFile cf, String prefix) {
		// Keys are prefix + "Wave", plus prefix + the flag subjects.
		String imageName = prefix + "Wave";
		Setting s = cf.getSetting(imageName);
		if(s == null)
			s = new Setting(imageName, tapeFile.getPath(), "");
		else
			s = new Setting(s.name, tapeFile.getPath(), s.comments);
		cf.setSetting(s);
		
		useTape.saveTo(cf, prefix);
		motorControl.saveTo(cf, prefix);
	}
	
	public void readFrom(ConfigFile cf, String prefix) {
		useTape.readFrom(cf, prefix);
		motorControl.readFrom(cf, prefix);
		
		String imageName = prefix + "Wave";
		Setting s = cf.getSetting(imageName);
		if(s == null || s.value.isEmpty())
			return;
		// An empty or missing value keeps the default tape file.
		tapeFile = new File(s.value);
	}
	
}
