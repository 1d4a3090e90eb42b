/*
 * Limits a file chooser to readable .wav files, matched in any case, and directories beneath a
 * root directory. Root and candidate paths are canonicalized, falling back to absolute paths when
 * that throws.
 */
package bk2010.gui.helpers;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

public class TapeFileFilter extends FileFilter {

	String root;

	public TapeFileFilter(File rootDirectory) {
		try {
			root = rootDirectory.getCanonicalPath();
		} catch (IOException e) {
			root = rootDirectory.getAbsolutePath();
		}
	}

	@Override
	public boolean accept(File f) {
		if (!f.canRead())
			return false;
		String path;
		try {
			path = f.getCanonicalPath();
		} catch (IOException e) {
			path = f.getAbsolutePath();
		}
		// Paths are compared by whole names, so a sibling like "/data2" does not match a root of
		// "/data".
		if (new File(path).toPath().startsWith(root)) {
			if (f.isDirectory())
				return true;
			path = path.toLowerCase();
			if (path.endsWith(".wav"))
				return true;
		}
		// An ancestor of the root stays visible so the user can navigate down to it.
		if (f.isDirectory() && new File(root).toPath().startsWith(path))
			return true;
		return false;
	}

	@Override
	public String getDescription() {
		return "BK2010 Tape File";
	}
}
