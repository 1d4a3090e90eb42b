package bk2010;

import bk2010.gui.BK2010DisplayPanel;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.preferences.MachineConfiguration;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: runs the Emulator as Emulator.main joins it (display panel, key mapper, joystick
 * mapper), on its own thread, with keys typed through the panel's key listener.
 */
public class Rig {
	public final MachineConfiguration conf = new MachineConfiguration();
	public Emulator emu;
	public BK2010DisplayPanel panel;
	private Thread thread;

	/** keyboard.ini is read from the working directory, as the start command has it. */
	public static void copyKeyboardIni() throws IOException {
		// Without the basedir property the source is the working directory itself, and Files.copy
		// of a file onto itself copies nothing.
		Files.copy(new File(System.getProperty("basedir", "."), "keyboard.ini").toPath(),
				new File("keyboard.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A machine joined to a time source as the Emulator constructor joins it, at 3 MHz. */
	public static BaseBK001x machine(TimeSource cycles) throws IOException {
		BaseBK001x machine = new BaseBK001x();
		machine.timer.setTimeSource(cycles);
		machine.setTimeSource(new TimeScaler(cycles, 4), 12000000);
		// The raster is 128 KB, the same size as the frame buffers MachineTest reads.
		machine.setRaster(new byte[131072]);
		return machine;
	}

	public Rig(int machine) throws IOException {
		copyKeyboardIni();
		conf.machine.select(machine);
		// With no sound and no disk, the tests need neither an audio device nor an image file.
		conf.noSound.setState(true);
		conf.diskA.doMount.setState(false);
	}

	public Rig start() throws IOException {
		panel = new BK2010DisplayPanel(new KeyMapper(new JoystickMapper()), 1024, 512);
		emu = new Emulator(3000000, conf, panel);
		thread = new Thread(emu::runEmulator);
		thread.start();
		return this;
	}

	/** Holds the key for a few frames, so the emulator's per-frame poll sees it. */
	public void key(int code, int modifiers) throws InterruptedException {
		// For A-Z and 0-9 the VK code equals the character, so only these get a char. Other keys
		// send CHAR_UNDEFINED.
		char ch = code >= 'A' && code <= 'Z' || code >= '0' && code <= '9' ? (char) code : KeyEvent.CHAR_UNDEFINED;
		long now = System.currentTimeMillis();
		panel.getKeyListeners()[0].keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, now, modifiers, code, ch));
		// Holding the key for 100 ms, then waiting 100 ms after release, lets one poll see it down
		// and a later one see it up.
		Thread.sleep(100);
		panel.getKeyListeners()[0].keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, now, modifiers, code, ch));
		Thread.sleep(100);
	}

	public void type(String text) throws InterruptedException {
		// Only upper-case letters, digits and '\n' (10, VK_ENTER) give the right key codes.
		for (char c : text.toCharArray())
			key(c, 0);
	}

	public int word(int address) {
		QBusReadDTO dto = new QBusReadDTO();
		emu.machine.readWord(address, dto);
		return dto.getInt();
	}

	/** Waits up to 5 seconds for the word at address to hold value. */
	public boolean waitFor(int address, int value) throws InterruptedException {
		// 100 waits of 50 ms make 5 s. The final read decides the result.
		for (int i = 0; i < 100 && word(address) != value; i++)
			Thread.sleep(50);
		return word(address) == value;
	}

	/** Waits for the monitor's band and for the floppy boot (0160000 on) to give up, if any. */
	public boolean ready() throws InterruptedException {
		boolean band = waitFor(041020, 052525);
		Thread.sleep(50); // the monitor's JSR to the boot comes right after the band
		// Waits up to 60 × 50 ms = 3 s while the PC stays at 0160000 or above.
		for (int i = 0; i < 60 && (emu.cpu.regs[7] & 0xffff) >= 0160000; i++)
			Thread.sleep(50);
		return band && (emu.cpu.regs[7] & 0xffff) < 0160000;
	}

	/** Pause quits; returns whether the emulation loop ended. */
	public boolean quit() throws InterruptedException {
		key(KeyEvent.VK_PAUSE, 0);
		// The join gives up after 5 s even if the loop still runs, so isAlive decides the result.
		thread.join(5000);
		return !thread.isAlive();
	}
}
