/*
 * Holds one emulated disk: its image file plus read-only and mount flags. saveTo stores the path
 * under the prefix plus "Image" in a ConfigFile and hands the same prefix to both flags. readFrom
 * reads the flags first, then the path. Copies and comparisons cover all three fields.
 */
package bk2010.preferences.types;

import bk2010.preferences.PathStrings;
import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.io.File;

public class Disk implements Cloneable {
	public File imageFile;
	public OnOff readOnly = new OnOff("Read only");
	public OnOff doMount = new OnOff("Mount");
	
	/** A disk emulated with a disk image <code>defaultFN</code> located in the directory <code>diskImagesPath</code>. */
	public Disk(String defaultFN) {
		// The file name is appended to the directory string as is, with no separator inserted.
		imageFile = new File(PathStrings.diskImagesPath + defaultFN);
		// New disks start mounted until readFrom finds a stored value.
		doMount.setState(true);
	}
	
	public Disk(File defaultFile) {
		imageFile = defaultFile;
		doMount.setState(true);		
	}
	
	public void saveTo(ConfigFile cf, String prefix) {
		String imageName = prefix + "Image";
		// Reusing an existing setting keeps the comment lines read above it, so they survive the
		// next rewrite of the file.
		Setting s = cf.getSetting(imageName);
		if(s == null)
			s = new Setting(imageName, imageFile.getPath(), "");
		else
			s = new Setting(s.name, imageFile.getPath(), s.comments);
		cf.setSetting(s);
		
		readOnly.saveTo(cf, prefix);
		doMount.saveTo(cf, prefix);
	}
	
	public void readFrom(ConfigFile cf, String prefix) {
		readOnly.readFrom(cf, prefix);
		doMount.readFrom(cf, prefix);
		
		String imageName = prefix + "Image";
		Setting s = cf.getSetting(imageName);
		// A missing or empty entry leaves the current image file unchanged.
		if(s == null || s.value.isEmpty())
			return;
		imageFile = new File(s.value);
	}
	
	@Override
	public Disk clone() {
		Disk tmp = new Disk(imageFile); // imageFile is immutable, so it can be shared
		// Fresh flag copies replace the ones the constructor made, so the clone's flags change
		// independently of this disk's.
		tmp.doMount = doMount.clone();
		tmp.readOnly = readOnly.clone();
		return tmp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((doMount == null) ? 0 : doMount.hashCode());
		result = prime * result
				+ ((imageFile == null) ? 0 : imageFile.hashCode());
		result = prime * result
				+ ((readOnly == null) ? 0 : readOnly.hashCode());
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
		Disk other = (Disk) obj;
		if (doMount == null) {
			if (other.doMount != null)
				return false;
		} else if (!doMount.equals(other.doMount))
			return false;
		if (imageFile == null) {
			if (other.imageFile != null)
				return false;
		} else if (!imageFile.equals(other.imageFile))
			return false;
		if (readOnly == null) {
			if (other.readOnly != null)
				return false;
		} else if (!readOnly.equals(other.readOnly))
			return false;
		return true;
	}
}
