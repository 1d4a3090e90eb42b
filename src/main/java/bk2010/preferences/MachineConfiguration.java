package bk2010.preferences;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.types.Choice;
import bk2010.preferences.types.Disk;
import bk2010.preferences.types.OnOff;
import bk2010.preferences.types.Tape;

import java.io.File;

/**
 * Everything the launcher sets before the emulator starts, kept in bk2010.cfg in the working
 * directory.
 */
public class MachineConfiguration {
	/** The configuration file, in the working directory. */
	public static final String FILE_NAME = "bk2010.cfg";

	/** Emulator tests the names for "DISK", "BASIC" and "11M". */
	public Choice machine = new Choice("Machine", new String[] {
			"BK-0010 BASIC", "BK-0010 DISK", "BK-0010 DISK BASIC", "BK-0011M"});
	/** Index 0 means no synthesizer. */
	public Choice AY = new Choice("AY-3-8910", new String[] {"None", "On 0177714"});
	/** 0 off, 1 plain, 2 smart, as BaseBK001x.setCovoxMode takes them. */
	public Choice Covox = new Choice("Covox", new String[] {"Off", "Plain", "Smart"});
	/**
	 * One name per ScreenSizes entry, so index i here is sizes[i].
	 */
	public Choice screenSize = new Choice("Screen size", sizeNames());
	/** 1 never, 2 below index 3, 3 below index 5, 4 all but index 5, otherwise always. */
	public Choice interpolateWhen = new Choice("Smoothing", new String[] {
			"Always", "Never", "Below 800x600", "Below 1024x512", "Unless 1024x512"});
	public Choice monoColor = new Choice("Mono colour", new String[] {"White", "Green", "Amber"});
	public Choice afterglow = new Choice("Afterglow", new String[] {"None", "Short", "Long"});

	public OnOff fakeTape = new OnOff("Fake tape");
	public OnOff noSound = new OnOff("No sound");
	public OnOff filterSound = new OnOff("Filter", true);
	public OnOff multicolor = new OnOff("Multicolor");
	/** Has no control in the dialogs: set "Debugger = On" in the configuration file. */
	public OnOff debugger = new OnOff("Debugger");

	public Disk diskA = new Disk("A.img");
	public Disk diskB = new Disk("B.img");
	public Tape readTape = new Tape("input.wav", false);
	public Tape writeTape = new Tape("output.wav", true);

	/** Set by the launcher: true for Start, false for Quit. */
	public boolean doLaunch;

	public MachineConfiguration() {
		// The defaults are BK-0010 BASIC, 1024x512 (index 5), smoothing "Unless 1024x512", and
		// drive B unmounted.
		machine.select(0);
		AY.select(0);
		Covox.select(0);
		screenSize.select(5);
		interpolateWhen.select(4);
		monoColor.select(0);
		afterglow.select(0);
		diskB.doMount.setState(false);
	}

	private static String[] sizeNames() {
		String[] names = new String[ScreenSizes.sizes.length];
		for(int i = 0; i < names.length; i++)
			names[i] = ScreenSizes.sizes[i][0] + "x" + ScreenSizes.sizes[i][1];
		return names;
	}

	/** Read the settings saved by saveToFile; a missing file leaves the defaults. */
	public void readFromFile() {
		ConfigFile cf = new ConfigFile(new File(FILE_NAME));
		// When the file cannot be read, every default stays.
		if(!cf.readFromDisk())
			return;
		// Choices and switches use their bare names as keys. Disks and tapes get a prefix so that
		// fields they share stay apart in the one file.
		for(Choice c : choices())
			c.readFrom(cf, "");
		for(OnOff o : switches())
			o.readFrom(cf, "");
		diskA.readFrom(cf, "Drive A ");
		diskB.readFrom(cf, "Drive B ");
		readTape.readFrom(cf, "Tape input ");
		writeTape.readFrom(cf, "Tape output ");
	}

	/** Write all settings, keeping the comments of the file already there. */
	public void saveToFile() {
		ConfigFile cf = new ConfigFile(new File(FILE_NAME));
		// Reading the existing file first lets each setting's comments be carried over by saveTo.
		if(new File(FILE_NAME).exists())
			cf.readFromDisk();
		for(Choice c : choices())
			c.saveTo(cf, "");
		for(OnOff o : switches())
			o.saveTo(cf, "");
		diskA.saveTo(cf, "Drive A ");
		diskB.saveTo(cf, "Drive B ");
		readTape.saveTo(cf, "Tape input ");
		writeTape.saveTo(cf, "Tape output ");
		cf.writeToDisk();
	}

	private Choice[] choices() {
		// A Choice field missing from this list is neither read nor saved.
		return new Choice[] {machine, AY, Covox, screenSize, interpolateWhen, monoColor, afterglow};
	}

	private OnOff[] switches() {
		// An OnOff field missing from this list is neither read nor saved.
		return new OnOff[] {fakeTape, noSound, filterSound, multicolor, debugger};
	}
}
