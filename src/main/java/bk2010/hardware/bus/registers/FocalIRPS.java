package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

/**
 * Serial interface (IRPS) registers.
 *
 * <p>This class implementation is quite primitive, featuring no support 
 * for hardware handshaking or false start bit detection.</P> 
 *  
 * <p>Registers occupy addresses 177560 - 177566; irq vectors are 60 
 * (receiver) and 64 (transmitter).</p>
 */
public final class FocalIRPS implements QBusSlave {

	private static final int IRPSBase = 0xFF70;

	// Address definitions(depends on base)
	private static final int IRPSRxStatus = IRPSBase + 0x0;
	private static final int IRPSRxData = IRPSBase + 0x2;
	private static final int IRPSTxStatus = IRPSBase + 0x4;
	private static final int IRPSTxData = IRPSBase + 0x6;

	/**
	 * Receiver vector 0x30 (octal 60); the transmitter uses 0x34 (octal 64).
	 */
	private static final int IRPSvector = 0x30;

	protected short txStatus = 0x80;
	protected short txData = 0;
	protected short rxStatus = 0;
	protected short rxData = 0;

	public int getBaseAddress() {
		return IRPSBase;
	}

	public int getNumWords() {
		return 4;
	}

	/**
	 * Requests an interrupt when a ready bit (0x80) and its enable bit (0x40) are both set, on
	 * either side.
	 */
	public boolean gotInterrupt() {
		if (((txStatus & 0xC0) == 0xC0) || ((rxStatus & 0xC0) == 0xC0))
			return true;
		else
			return false;
	}

	public byte interruptVector() {
		// Receiver ready takes priority over the transmitter.
		return (byte) ((rxStatus & 0x80) != 0 ? IRPSvector : 0x34);
	}

	public boolean readWord(int addr, QBusReadDTO result) {
		switch (addr & ~1) {
		case IRPSRxStatus: // Read status.
			result.value = rxStatus;
			return true;
		case IRPSRxData: // Read data.
			// Reading the data clears the ready, enable and 0x08 bits of the receiver status.
			rxStatus &= ~0xC8;
			result.value = rxData;
			return true;
		case IRPSTxStatus:
			result.value = txStatus;
			return true;
		case IRPSTxData:
			// This returns the vector constant, not txData.
			result.value = IRPSvector;
			return true;
		}
		return false;
	}

	public boolean writeByteAsWord(int addr, short data) {
		// Only the low byte holds meaningful bits, so high-byte writes are accepted and dropped.
		if ((addr & 1) != 0) // odd (high byte) writes are ignored
			return true;
		switch (addr & ~1) {
		case IRPSRxStatus:
			// Only the interrupt-enable bit of a status register is writable.
			rxStatus = (short) ((rxStatus & (~0x40)) | (data & 0x40)); // We set bit IE.
			return true;
		case IRPSRxData:
			return true; // do nothing
		case IRPSTxStatus:
			txStatus = (short) ((txStatus & (~0x40)) | (data & 0x40)); // We set bit IE
			return true;
		case IRPSTxData:
			txData = (short) (data & 0xff);
			// Clearing the ready bit marks the byte as pending until pollTx collects it.
			txStatus &= ~0xC8;
			return true;
		}
		return false;
	}

	/**
	 * Word writes use the same path as byte writes, taking only the low byte's bits.
	 */
	public boolean writeWord(int addr, short data) {
		return writeByteAsWord(addr, data);
	}

	public void reset() {
		txStatus = 0x80;
		txData = 0;
		rxStatus = 0;
		rxData = 0;
	}

	// Interface functions intended for Emulator use:
	/**
	 * Polls emulated IRPS TX status. This function emulates kind of weird
	 * TxByte logic peculliarities.
	 * 
	 * @return byte value of TxData, or -1 if no data is available
	 */
	public int pollTx() {
		// A set ready bit means nothing is pending. Otherwise the byte is returned once and ready
		// is set again.
		if ((txStatus & 0x80) != 0)
			return -1;
		txStatus |= 0x80;
		return txData & 0xFF;		
	}

}
