/*
 * Claims three words starting at 0xFFC0, never raises an interrupt, and keeps no state for reset
 * to clear.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

/**
 * System registers at @177700 - @177704.
 * Reads return fixed values, writes are ignored.
 */
public class SystemRegs implements QBusSlave {

	public int getBaseAddress() {
		return 0xFFC0;
	}
	public int getNumWords() {
		return 3;
	}
	public boolean gotInterrupt() {
		return false;
	}
	public byte interruptVector() {
		return 0;
	}
	public boolean readWord(int addr, QBusReadDTO result) {
		switch (addr) {
		// As 16-bit patterns, -0x20 is 0xFFE0 and -1 is 0xFFFF.
		case 0xFFC0: result.value = -0x20; return true;
		case 0xFFC2: result.value = -1; return true;
		case 0xFFC4: result.value = (short)0xFF20; return true;
		}
		// Any other address is reported as not handled.
		return false;
	}
	/**
	 * Writes report success at every address, unlike reads.
	 */
	public boolean writeWord(int addr, short data) {
		return true;
	}
	public boolean writeByteAsWord(int addr, short data) {
		return true;
	}
	public void reset() {}
}
