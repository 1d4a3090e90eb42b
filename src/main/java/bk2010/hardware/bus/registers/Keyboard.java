package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

/**
 * Keyboard interface registers
 * 
 * <p>This register block features keyboard driver, that
 * works as following: press key -> read status -> read data</p>
 */
public final class Keyboard implements QBusSlave {

	// @177660 - status
	// @177662 - code

	protected short keycode = 0;
	protected short status = 64; // interrupts masked initially
	protected boolean keyDown = false;

	public Keyboard() {
	}

	public int getBaseAddress() {
		return 0xFFB0;
	}

	public int getNumWords() {
		return 2;
	}

	/**
	 * Any address other than status is treated as the data register.
	 */
	public boolean readWord(int addr, QBusReadDTO result) {
		if (addr == 0xFFB0) {
			result.value = status;
			return true;
		}
		// Reading the data clears the ready status
		status &= ~0x80;
		result.value = (short) (keycode & 0x7f);
		return true;
	}

	public boolean writeByteAsWord(int addr, short data) {
		// no special non-word driver, accept;
		return writeWord(addr, data);
	}

	public boolean writeWord(int addr, short data) {
		if (addr == 0xFFB0) {
			// Only bit 6, the interrupt mask, is writable.
			status = (short) ((status & ~0x40) | (data & 0x40));
			return true;
		}
		// data register is read-only
		return false;
	}

	public boolean gotInterrupt() {
		// Requires ready set and the mask clear.
		if ((status & 0xC0) == 0x80) // we got a keycode
			return true;
		return false;
	}

	/**
	 * Taking the vector acknowledges the key. Codes with bit 7 set use vector 0xBC, others 0x30.
	 */
	public byte interruptVector() {
		status &= ~0x80;
		return (byte) ((keycode & 0x80) != 0 ? 0xBC : 0x30);
	}

	/**
	 * A key held during reset stays ready with interrupts masked, and its code is kept.
	 */
	public void reset() {
		if (!keyDown) {
			keycode = 0;
			status = 64;
		} else
			status = 0xC0;
	}

	/**
	 * Emulates a key press with the given code
	 */
	public void punch(byte key) {
		// Bit 7 of the key selects the alternate vector; readers see only the low 7 bits.
		keycode = (short) (key & 0xff);
		status |= 0x80;
		keyDown = true;
	}

	public void setKeyDown(boolean isDown) {
		keyDown = isDown;
	}

	public boolean getKeyDown() {
		return keyDown;
	}
}
