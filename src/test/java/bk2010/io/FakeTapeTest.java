/*
 * Runs the tape-load hook on both machine models. A real JSR into the model's tape-read entry sets
 * up the call, and FakeTape.fakeTape then copies a file from the tape image folder into memory and
 * returns to the caller. The test checks the loaded bytes, the header words written back into the
 * parameter block, and the answer byte, for the file's own address, an explicit address and a
 * missing file.
 */
package bk2010.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import bk2010.Rig;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.preferences.PathStrings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * FakeTape as Emulator calls it: the CPU has just executed JSR PC to the tape-read entry, R1
 * holds the parameter block.
 */
public class FakeTapeTest {
	BaseBK001x machine;
	K1801VM1 cpu;

	int word(int address) {
		QBusReadDTO dto = new QBusReadDTO();
		machine.readWord(address, dto);
		return dto.getInt();
	}

	/** Asks for name at load address, returns the answer byte. */
	int load(boolean is11M, String name, int address) throws Exception {
		// Each call starts a fresh machine and CPU, so one load never sees memory changed by the
		// previous one.
		machine = Rig.machine(() -> 0);
		if (is11M)
			machine.setFDD11MModel();
		cpu = new K1801VM1(machine);
		cpu.reset();
		// Parameter block at 0320, passed in R1: the word 3, the load address at 0322 (0 loads at
		// the file's own address), and the name space-padded to 16 bytes at 0326.
		machine.writeWord(0320, (short) 3);
		machine.writeWord(0322, (short) address);
		String padded = String.format("%-16s", name);
		for (int i = 0; i < 16; i++)
			machine.writeByte(0326 + i, (byte) padded.charAt(i));
		int entry = is11M ? 0154614 : 0116076;
		machine.writeWord(01000, (short) 004737); // JSR PC,@#entry
		machine.writeWord(01002, (short) entry);
		cpu.regs[1] = 0320;
		cpu.regs[6] = 01000;
		cpu.regs[7] = 01000;
		// The JSR pushes 01004 and leaves SP at 0776, so finding PC at 01004 and SP back at 01000
		// afterwards shows that fakeTape popped the return address.
		cpu.exec_insn();
		assertEquals(entry, cpu.regs[7] & 0xffff);
		FakeTape.fakeTape(machine, cpu.regs, is11M);
		assertEquals("returned", 01004, cpu.regs[7] & 0xffff);
		assertEquals(01000, cpu.regs[6] & 0xffff);
		// The answer is the high byte of the word at 0320, and 0 means the load worked.
		return word(0320) >> 8;
	}

	@Test
	public void loadsTheNamedFileOnBothMachines() throws Exception {
		new File(PathStrings.tapeImagesPath).mkdirs();
		try (FileOutputStream out = new FileOutputStream(PathStrings.tapeImagesPath + "GAME")) {
			// Header is load address 01000 and length 4 as little-endian words, then the data; the
			// fifth data byte lies beyond that length.
			out.write(new byte[] {0, 02, 4, 0, 1, 2, 3, 4, 5}); // at 01000, 4 bytes
		}
		for (boolean is11M : new boolean[] {false, true}) {
			assertEquals(0, load(is11M, "GAME", 0));
			assertEquals(0x0201, word(01000));
			assertEquals(0x0403, word(01002));
			assertEquals(01000, word(0346));
			assertEquals(4, word(0350));
			assertEquals('G' | 'A' << 8, word(0352));

			assertEquals(0, load(is11M, "GAME", 02000));
			assertEquals(0x0201, word(02000));
			assertEquals(02000, word(0346));

			assertNotEquals(0, load(is11M, "LOST", 0));
			assertEquals("memory left alone", 004737, word(01000));
		}
	}
}
