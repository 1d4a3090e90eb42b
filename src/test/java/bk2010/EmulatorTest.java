/*
 * Runs the whole emulator on a Rig and drives it through its window's key listener, then checks
 * the effects by polling memory words, the frame buffer, the screenshot folder, CPU registers and
 * captured console output. Each test sets the configuration before start, waits for ready, acts,
 * and ends with quit, which must stop the emulation loop. program and tapeFile build a small
 * looping program and a tape-folder binary for the tape and disk tests.
 */
package bk2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bk2010.preferences.PathStrings;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The emulator running the stand-in firmware, driven through the keys of its window. Screen
 * places are those of the stand-in monitor (stubs/roms/monit10.lst).
 */
public class EmulatorTest {
	/**
	 * Indexes into MachineConfiguration.machine: 0 "BK-0010 BASIC", 1 "BK-0010 DISK", 3
	 * "BK-0011M".
	 */
	static final int BASIC = 0, DISK = 1, BK11M = 3;
	/**
	 * Octal addresses of words the tests poll to see the running firmware react to keys, the
	 * joystick, STOP, a failed tape load and timer interrupts.
	 */
	static final int KEYS = 045000, JOYSTICK = 047000, STOPS = 050000, FAILS = 051000, TIMER = 052000;

	/** A program that writes mark at 060000 and loops: MOV #mark,@#60000; BR . */
	static byte[] program(int mark) {
		// 012737 with its two following words is MOV #mark,@#60000; 000777 is BR with offset -1, a
		// branch to itself.
		int[] words = {012737, mark, 060000, 000777};
		byte[] b = new byte[8];
		for (int i = 0; i < 4; i++) {
			// Low byte first, as PDP-11 memory holds words: 012737 (0x15DF) becomes bytes 0337
			// then 025.
			b[2 * i] = (byte) words[i];
			b[2 * i + 1] = (byte) (words[i] >> 8);
		}
		return b;
	}

	/** A BK binary in the tape folder: load address, length, bytes. */
	static void tapeFile(String name, int address, byte[] data) throws IOException {
		new File(PathStrings.tapeImagesPath).mkdirs();
		try (FileOutputStream out = new FileOutputStream(PathStrings.tapeImagesPath + name)) {
			// Header of two little-endian words, load address then length, which FakeTape reads
			// back with Short.reverseBytes.
			out.write(new byte[] {(byte) address, (byte) (address >> 8), (byte) data.length, (byte) (data.length >> 8)});
			out.write(data);
		}
	}

	@Test
	public void keysReachTheMonitorAndTheConsoleKeysAct() throws Exception {
		Rig rig = new Rig(BASIC).start();
		assertTrue(rig.ready());
		rig.key(KeyEvent.VK_A, 0);
		rig.key(KeyEvent.VK_A, InputEvent.SHIFT_DOWN_MASK);
		// Expected word: low byte 0101, high byte 0141.
		assertTrue(rig.waitFor(KEYS + 0700, 0141 << 8 | 0101));

		rig.key(KeyEvent.VK_ESCAPE, 0);
		assertTrue("STOP", rig.waitFor(STOPS, 1));

		// Sent straight to the listener since Rig.key can't give a key location.
		rig.panel.getKeyListeners()[0].keyPressed(new KeyEvent(rig.panel, KeyEvent.KEY_PRESSED, 0, 0,
				KeyEvent.VK_NUMPAD8, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_NUMPAD));
		Thread.sleep(200);
		assertNotEquals("joystick", 0, rig.word(JOYSTICK));

		// 512 bytes a line, so 8 * 512 + 8 * 16 = 4224; Ctrl+F8 must change this byte.
		int pixel = 8 * 512 + 8 * 16; // line 8, first pixel of the 052525 words
		byte gray = rig.emu.frameBuffer[pixel];
		rig.key(KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK);
		assertNotEquals("video mode", gray, rig.emu.frameBuffer[pixel]);

		File dir = new File(PathStrings.screenshotsPath);
		dir.mkdirs();
		// With shot0000.png present, F12 must add exactly one file, shot0001.png, 512 pixels wide.
		new File(dir, "shot0000.png").createNewFile();
		int shots = dir.list().length;
		rig.key(KeyEvent.VK_F12, 0);
		Thread.sleep(300);
		assertEquals(shots + 1, dir.list().length);
		assertEquals(512, ImageIO.read(new File(dir, "shot0001.png")).getWidth());

		rig.key(KeyEvent.VK_F11, InputEvent.CTRL_DOWN_MASK);
		// Ctrl+F11 resets; the word at KEYS returning to 0 shows the screen cleared.
		assertTrue("reset clears the screen", rig.waitFor(KEYS, 0));
		assertTrue(rig.quit());
	}

	@Test
	public void fakeTapeLoadsAndRunsOnBothMachines() throws Exception {
		tapeFile("DRAW", 01000, program(0123456));
		for (int machine : new int[] {BASIC, BK11M}) {
			Rig rig = new Rig(machine);
			rig.conf.fakeTape.setState(true);
			rig.start();
			assertTrue(rig.ready());
			// NONE has no file, so FAILS must become 1; four backspaces erase it before DRAW loads
			// the program, which writes 0123456 at 060000.
			rig.type("NONE\n");
			assertTrue("missing file fails", rig.waitFor(FAILS, 1));
			for (int i = 0; i < 4; i++)
				rig.key(KeyEvent.VK_BACK_SPACE, 0);
			rig.type("DRAW\n");
			assertTrue(rig.waitFor(060000, 0123456));
			if (machine == BK11M)
				assertNotEquals("timer interrupts", 0, rig.word(TIMER));
			assertTrue(rig.quit());
		}
	}

	@Test
	public void diskMachineBootsTheImageInDriveA() throws Exception {
		new File(PathStrings.diskImagesPath).mkdirs();
		File image = new File(PathStrings.diskImagesPath + "boot.img");
		try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
			f.setLength(819200);
			// The program sits at the start of the image, where the DISK machine's boot from drive
			// A is expected to find and run it.
			f.write(program(054321));
		}
		Rig rig = new Rig(DISK);
		rig.conf.diskA.imageFile = image;
		rig.conf.diskA.doMount.setState(true);
		rig.start();
		assertTrue(rig.waitFor(060000, 054321));
		assertTrue(rig.quit());
	}

	@Test
	public void debuggerStopsStepsAndResumes() throws Exception {
		Rig rig = new Rig(BASIC);
		rig.conf.debugger.setState(true);
		rig.start();
		assertTrue(rig.ready());
		// F11 shows the debugger and halts: the cycle count must not move in 100 ms; Space then
		// steps one instruction and G resumes.
		rig.key(KeyEvent.VK_F11, 0);
		assertTrue(rig.emu.debugger.isVisible());
		long cycles = rig.emu.cpu.getCycles();
		// regs[7] is PC.
		short pc = rig.emu.cpu.regs[7];
		Thread.sleep(100);
		assertEquals("stopped", cycles, rig.emu.cpu.getCycles());

		rig.emu.debugger.keyReleased(new KeyEvent(rig.emu.debugger, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
		Thread.sleep(200);
		assertNotEquals("one step", pc, rig.emu.cpu.regs[7]);
		cycles = rig.emu.cpu.getCycles();
		Thread.sleep(100);
		assertEquals("stopped after the step", cycles, rig.emu.cpu.getCycles());

		rig.emu.debugger.keyReleased(new KeyEvent(rig.emu.debugger, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_G, 'g'));
		Thread.sleep(200);
		assertTrue("resumed", rig.emu.cpu.getCycles() > cycles + 10000);
		rig.emu.debugger.dispose();
		assertTrue(rig.quit());
	}

	@Test
	public void altF12TracesEachInstructionWithTheDebuggerOn() throws Exception {
		Rig rig = new Rig(BASIC);
		rig.conf.debugger.setState(true);
		rig.start();
		assertTrue(rig.ready());
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Pressed twice: trace on, then off; output is captured only between the two presses.
			rig.key(KeyEvent.VK_F12, InputEvent.ALT_DOWN_MASK);
			rig.key(KeyEvent.VK_F12, InputEvent.ALT_DOWN_MASK);
		} finally {
			System.setOut(console);
		}
		int length = out.size();
		Thread.sleep(100);
		assertEquals("trace off", length, out.size());
		// The trace line is the form Disasm.disasm gives with its address: %06o, a colon, then the
		// instruction.
		assertTrue(out.toString().contains("100214: MOV @#177714,@#47000"));
		assertTrue(rig.quit());
	}
}
