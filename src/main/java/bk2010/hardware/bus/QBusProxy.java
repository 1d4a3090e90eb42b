/*
 * Base for bus slaves whose word reads and writes decline the transfer unless a subclass overrides
 * them. The byte reads and writes are final and are built on those word methods.
 */
package bk2010.hardware.bus;

/**
 * Convenience implementation of {@link QBusSlave} interface,
 * with empty read and write methods
 */
public abstract class QBusProxy implements QBusSlave {

	public boolean readWord(int addr, QBusReadDTO result) {
		return false;
	}

	public boolean writeWord(int addr, short data) {
		return false;
	}

	public boolean writeByteAsWord(int addr, short data) {
		return false;
	}

	public final boolean readByte(int addr, QBusReadDTO result) {
		boolean tmp = readWord(addr, result);
		// Odd addresses take the high byte: word 0x1234 read at an odd address yields 0x12, and at
		// an even one yields 0x34.
		if ((addr & 1) == 1)
			result.value >>= 8;
		result.value &= 0xff;
		return tmp;
	}

	public final boolean readByteAsWord(int addr, QBusReadDTO result) {
		return readWord(addr, result);
	}

	public final boolean writeByte(int addr, byte data) {
		// The unused byte is filled with ones: byte 0x41 at an even address becomes 0xFF41, and at
		// an odd one becomes 0x41FF.
		return writeByteAsWord(addr, (short) ((addr & 1) == 0 ? data | 0xff00
				: (data << 8) | 0x00ff));
	}
}
