/*
 * Holds one word of memory as a listing row: its address and value cut to 16 bits, the bus used to
 * disassemble it, and the flags set by MemoryModel.
 */
package bk2010.gui.debugger;

import bk2010.hardware.bus.QBusProxy;

public class MemoryLocation {
	public final int address;
	public final int value;
	public final int flags;
	public final QBusProxy memory;

	public MemoryLocation(QBusProxy memory, int address, int value, int flags) {
		this.memory = memory;
		this.address = address & 0xffff;
		this.value = value & 0xffff;
		this.flags = flags;
	}

	/**
	 * On an instruction's first word the low two bits hold its length in words; FLAGS_INSN marks
	 * the words after it, and FLAGS_IMASK covers both.
	 */
	public static final int FLAGS_LENMASK = 3;
	public static final int FLAGS_INSN = 4;
	public static final int FLAGS_IMASK = 7;
	public static final int FLAGS_UNUSED = 65536;
	public static final int FLAGS_PC = 131072;
}
