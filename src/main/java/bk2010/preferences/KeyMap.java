package bk2010.preferences;

import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * PC key to BK key code table, read from a file of lines "KEY = code" or "shift KEY = code": the
 * key as KeyEvent names it without "VK_" (as KeyStroke.getKeyStroke reads it), the BK code in
 * octal. Lines starting with # are comments.
 */
public class KeyMap {
	/** BK codes by AWT key code * 2, plus 1 for the code with Shift. */
	private Map<Integer, Integer> codes = new HashMap<Integer, Integer>();

	public KeyMap(File file) {
		try {
			// ISO-8859-1 maps every byte to one char, so no line fails to decode.
			BufferedReader br = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), "8859_1"));
			String line;
			while((line = br.readLine()) != null) {
				line = line.trim();
				if(line.isEmpty() || line.charAt(0) == '#')
					continue;
				int eq = line.indexOf('=');
				// A missing '=' or an empty key part (eq < 1) leaves ks null, and the line is
				// reported.
				KeyStroke ks = eq < 1 ? null : KeyStroke.getKeyStroke(line.substring(0, eq).trim());
				Integer code = null;
				try {
					// The BK code is octal: "012" gives 10.
					code = Integer.valueOf(line.substring(eq + 1).trim(), 8);
				} catch(NumberFormatException e) {
				}
				if(ks == null || code == null) {
					System.out.println("Unusable line in " + file.getPath() + ": " + line);
					continue;
				}
				boolean shift = (ks.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0;
				// VK_A (65) is stored under 130 without Shift and under 131 with it. A later line
				// for the same key replaces an earlier one.
				codes.put(ks.getKeyCode() * 2 + (shift ? 1 : 0), code);
			}
			// Entries read before an IOException stay in the map.
			br.close();
		} catch(IOException e) {
			System.out.println("Cannot read keyboard map " + file.getPath());
		}
	}

	/**
	 * @return the BK code of the key, the code without Shift where the key has no own code with
	 *         Shift, or -1 when the key has none
	 */
	public int getMappedKey(int awtKeyCode, boolean shift) {
		Integer code = codes.get(awtKeyCode * 2 + (shift ? 1 : 0));
		// A shifted key without its own entry falls back to its unshifted code.
		if(code == null && shift)
			code = codes.get(awtKeyCode * 2);
		return code == null ? -1 : code;
	}
}
