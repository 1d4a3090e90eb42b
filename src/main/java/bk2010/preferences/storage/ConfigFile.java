package bk2010.preferences.storage;

import bk2010.Shutdownable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds name=value settings for one disk file; comment lines that precede a setting are kept with
 * it and written back before it.
 */
public class ConfigFile implements Shutdownable {
	File configFile;
	/** Configuration settings belonging to this file, kept in the alphabetic order. */
	SortedMap<String, Setting> settings = Collections.synchronizedSortedMap(new TreeMap<String, Setting>());

	/** Associates the config file object with the particular disk file. */
	public ConfigFile(File cf) {
		configFile = cf;
	}
	
	/** Read the disk file; read settings are added to the settings already present. */
	public boolean readFromDisk() {
		FileInputStream fi;
		try {
			// A missing file is reported and returns false without touching the settings already
			// present.
			fi = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			System.out.println("Configuration file " + configFile.getPath() + " does not exist");
			return false;
		}
		
		try (fi) {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(fi, "8859_1"));
			
			StringBuilder prefixComment = new StringBuilder();
			String line;
			while( (line = br.readLine()) != null) {
				line = line.trim();
				
				// Blank lines are skipped by the checks below; only # lines accumulate into the
				// pending comment.
				if(!line.isEmpty() && line.charAt(0) == '#') {
					// Comment starts with #
					prefixComment.append(line).append('\n');
					continue;
				}
				
				int setEnd = line.indexOf('=');
				// A line with no '=' or starting with '=' (index 0) is skipped; its pending
				// comment stays and joins the next setting.
				if(setEnd < 1)
					continue;   // #TODO: look for any non-comment garbage?
				
				String setName = line.substring(0, setEnd).trim();
				if(setName.isEmpty())
					continue;   // no name, or only = sign.
				
				String setValue = line.substring(setEnd + 1).trim();
				// A setting with an empty value is never stored, so "name =" drops it and
				// rewriting the file loses the line.
				if(setValue.isEmpty())
					continue;   // No value means do-not-assign and effectively ignore the setting.
								// With an empty string assigned, all returns from settings are empty anyway.
				
				Setting setting = new Setting(setName, setValue, prefixComment.toString());
				prefixComment = new StringBuilder();
				
				// A repeated name replaces the earlier entry, so the last occurrence wins and the
				// earlier comment is lost.
				settings.put(setName, setting);
			}
				
			br.close();
			fi.close();
			return true;
			
		} catch (IOException e) {
			System.out.println("Got an " + e.getMessage() + " while reading configuration file " + configFile.getPath());
			return false;
		}
				
	}

	/** Write the current settings into the disk file. */
	public boolean writeToDisk() {
		try (FileOutputStream fo = new FileOutputStream(configFile)) {
			BufferedWriter bw = new BufferedWriter(
					new OutputStreamWriter(fo, "8859_1"));
			
			// Iterating the synchronized map's view is not atomic; settings added concurrently
			// from other threads can interfere.
			Collection<Setting> allSettings = settings.values();
			for(Setting setting : allSettings) {
				if(!setting.comments.isEmpty())
					bw.write(setting.comments);
				// Comments after the last setting were never stored, so they are not written back.
				bw.write(setting.name + " = " + setting.value + "\n");
			} // for each setting
			
			bw.close();
			fo.close();
			return true;
			
		} catch (IOException e) {
			System.out.println("Can't write to configuration file " + configFile.getPath());
			return false;
		}		
	}
	
	public void setSetting(Setting s) {
		settings.put(s.name, s);
	}
	
	public Setting getSetting(String name) {
		return settings.get(name);
	}

	@Override
	public void shutdown() {
		// Any write failure is only printed; shutdown goes on regardless.
		writeToDisk();
	}
}
