/*
 * Restricts a file chooser to readable disk images (.img, .bkd, .dsk, .raw) and directories inside
 * a root directory, plus the directories that lead down to that root. Both the root and each
 * candidate are canonicalized, falling back to the absolute path when that throws, so links and
 * "." segments compare alike.
 */
package bk2010.gui.helpers;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class DiskImageFileFilter extends FileFilter {

	String root;

	public DiskImageFileFilter(File rootDirectory) {
		try {
			root = rootDirectory.getCanonicalPath();
		} catch (IOException e) {
			root = rootDirectory.getAbsolutePath();
		}
	}

	@Override
	public boolean accept(File f) {
		// Unreadable entries are hidden before any path test, directories included.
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

			// Lower-casing makes the extension test case-insensitive, so "GAME.IMG" passes.
			path = path.toLowerCase();
			if (path.endsWith(".img"))
				return true;
			if (path.endsWith(".bkd"))
				return true;
			if (path.endsWith(".dsk"))
				return true;
			if (path.endsWith(".raw"))
				return true;
		}
		// directories leading down to the root stay navigable
		if (f.isDirectory() && new File(root).toPath().startsWith(path))
			return true;
		return false;
	}

	@Override
	public String getDescription() {
		return "BK2010 Disk Image File";
	}

	/**
	 * Standalone demo that opens a chooser on the working directory, offers only this filter, and
	 * prints the chosen path.
	 */
	public static void main(String args[]) {
		File curdir = new File(".");
		JFileChooser jfc = new JFileChooser(curdir);
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.setFileFilter(new DiskImageFileFilter(curdir));
		if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			String sel = jfc.getSelectedFile().toString();
			System.out.println(sel);
		}
	}

}
