package bk2010.io;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.preferences.PathStrings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a tape file straight from the tape folder when the firmware reaches its tape-read entry,
 * instead of reading the cassette signal.
 */
public final class FakeTape {
	/**
	 * Parameter block offsets (EMT 36 style): answer byte, load address (0 = the file's own),
	 * length, 16-byte name; then the address used, the length and the name of the file read.
	 */
	private static final int ANSWER = 1, ADDRESS = 2, LENGTH = 4, NAME = 6,
			LOADED_ADDRESS = 026, LOADED_LENGTH = 030, LOADED_NAME = 032, NAME_LENGTH = 16;

	private FakeTape() {
	}

	/**
	 * Serves the read request whose parameter block R1 points at, then returns from the entry as
	 * RTS PC would. The block is the same on the BK-0010 and the BK-0011M; memory is written
	 * through the machine, so its current memory map applies.
	 */
	public static void fakeTape(BaseBK001x machine, short[] regs, boolean is11M) {
		QBusReadDTO dto = new QBusReadDTO();
		int block = regs[1] & 0xffff;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAME_LENGTH; i++) {
			machine.readByte(block + NAME + i, dto);
			sb.append((char) dto.value);
		}
		// Only trailing spaces are cut from the padded 16-byte field before the name is looked up
		// in the tape folder.
		String name = sb.toString().replaceAll(" +$", "");
		machine.readWord(block + ADDRESS, dto);
		int address = dto.getInt();

		int answer = 1;
		File file = new File(PathStrings.tapeImagesPath + name);
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// The file begins with the load address and the length as little-endian words.
			// DataInputStream reads big-endian, hence reverseBytes.
			int own = Short.reverseBytes(in.readShort()) & 0xffff;
			int length = Short.reverseBytes(in.readShort()) & 0xffff;
			byte[] data = new byte[length];
			// A file shorter than its header says throws EOFException before anything is written
			// to memory, and the answer stays 1.
			in.readFully(data);
			if (address == 0)
				address = own;
			for (int i = 0; i < length; i++)
				machine.writeByte(address + i, data[i]);
			machine.writeWord(block + LOADED_ADDRESS, (short) address);
			machine.writeWord(block + LOADED_LENGTH, (short) length);
			for (int i = 0; i < NAME_LENGTH; i++)
				machine.writeByte(block + LOADED_NAME + i, (byte) sb.charAt(i));
			answer = 0;
			System.out.printf("\nFake tape: loaded %s at %06o, %06o bytes\n", file.getPath(), address, length);
		} catch (IOException e) {
			System.out.println("\nFake tape: cannot load " + file.getPath() + ": " + e);
		}
		// The answer is written on both paths: 0 when loaded, 1 when the file could not be read.
		machine.writeByte(block + ANSWER, (byte) answer);

		// return as RTS PC
		machine.readWord(regs[K1801VM1.SP], dto);
		// This pops the return address pushed by the call into the entry, one word off the stack.
		regs[K1801VM1.PC] = dto.value;
		regs[K1801VM1.SP] += 2;
	}
}
