package bk2010.hardware.bus.registers;

import bk2010.hardware.BKMemorySelector;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.io.FloppyDisk;

/**
 * Floppy Disk Controller for BK-0010 with two attached drives.
 */
public class FDDController implements QBusSlave {

	/* Drive Control Bits */
	protected static int CON_SEL0 = 0;
	protected static int CON_SEL1 = 1;
	protected static int CON_SEL2 = 2;
	protected static int CON_SEL3 = 3;
	protected static int CON_PWR = 4;
	protected static int CON_HEAD = 5;
	protected static int CON_DIR = 6;
	protected static int CON_SEEK = 7;
	protected static int CON_RESYNC = 8;
	protected static int CON_WRMARKER = 9;

	/**
	 * Either drive may be null; catchUp skips null drives, but selecting a null drive leaves the
	 * controller disabled.
	 */
	FloppyDisk[] drives = new FloppyDisk[2];
	FloppyDisk drive;
	short controlReg;
	boolean seekingMarker = true;
	boolean diskEnabled = false;

	TimeSource timeSource;
	long lastCycles;
	
	boolean isReadable = true;	
	
	BKMemorySelector memSelector;

	/**
	 * Returns address of disk controller registers.
	 */
	public int getBaseAddress() {
		return 0xFE58;
	}

	public int getNumWords() {
		return 2;
	}

	/**
	 * The floppy controller never raises interrupts.
	 */
	public boolean gotInterrupt() {
		return false;
	}

	public byte interruptVector() {
		return 0;
	}

	public boolean readWord(int addr, QBusReadDTO result) {
		// Drives are advanced to the current cycle before any register access.
		catchUp();
		
		// ROM mode, do nothing since remapping occurs in memory module
		if (!isReadable) 
			return false;
		
		// Load with disk-not-ready
		result.value = 0;
		addr = addr & ~1; // align (just in case)

		if (addr == 0xFE58) { // drive status
			if (diskEnabled) {
				int tmp = drive.getStatus((controlReg >> CON_HEAD) & 1);
				// After a resync request, the marker bit stays hidden until the drive reports a
				// marker.
				if (seekingMarker) {
					if (!drive.isMarker((controlReg >> CON_HEAD) & 1))
						tmp &= ~0x80; // Read Marker bit
					else
						seekingMarker = false;
				}
				result.value = (short) tmp;
			}
			return true;
		}

		if (addr == 0xFE5A) { // fdd data
			if (diskEnabled)
				result.value = (short) drive.getData((controlReg >> CON_HEAD) & 1);
			return true;
		}
		return false;
	}

	public void reset() {
		controlReg = 0;
		seekingMarker = true;
		diskEnabled = false;
		// control register 0 selects the FDD memory model, as a write of bits 2-3 = 00 does
		if (memSelector != null) {
			memSelector.setFDD10Model();
			isReadable = true;
		}
	}

	/**
	 * A byte write is merged into the current control register: even addresses replace the low
	 * byte and odd addresses the high byte.
	 */
	public boolean writeByteAsWord(int addr, short data) {
		if (addr == 0xFE58)
			return writeWord(0xFE58, (short) ((controlReg & 0xff00) | (data & 0xff)));
		if (addr == 0xFE59)
			return writeWord(0xFE58, (short) ((controlReg & 0x00ff) | (data & 0xff00)));
		return writeWord(addr, data);
	}

	public boolean writeWord(int addr, short data) {
		catchUp();
		
		addr = addr & ~1; // align (just in case)
		if (addr == 0xFE58) { // fdd control
			// XOR with the old value makes seek, marker and selection react only to changed bits.
			int tmp = controlReg ^ data; // bits that should be altered 
			// Bits 0, 1 and 4: 0x11 selects drive 0, 0x12 selects drive 1, and anything else
			// deselects.
			if ((tmp & 0x0013) != 0) { // drive selection changed
				if (diskEnabled)
					drive.flush(); // previous drive disabled, should write
				switch (data & 0x0013) {
				case 0x11:
					drive = drives[0];
					break;
				case 0x12:
					drive = drives[1];
					break;
				default:
					drive = null;
				}
				diskEnabled = drive != null;
			}
			
			// bits 2-3 select the memory model
			if (memSelector!=null && (tmp & 0xC) != 0) {
				switch (data & 0xC) {
				case 0x8:
					memSelector.setBase10Model();
					isReadable = true;
					break;
				case 0xC:
					memSelector.setBASIC10Model();
					isReadable = false;
					break;
				default:
					memSelector.setFDD10Model();
					isReadable = true;
				}
			}
			
			if (diskEnabled) {
				// A step happens only on a rising edge of bit 7; bit 6 sets the direction.
				if ((tmp & 0x80) != 0)
					if ((data & 0x80) != 0) { // seek pulse on
						if ((data & 0x40) != 0) // direction
							drive.stepPlus();
						else
							drive.stepMinus();
					}
				if ((tmp & (1 << CON_WRMARKER)) != 0)
					drive.setMarker((data & (1 << CON_WRMARKER)) != 0);
			}
			// Bit 8 re-arms marker seeking on every write that has it set, not only when it
			// changes.
			if ((data & 0x100) != 0)
				seekingMarker = true; // resync
			controlReg = data;
			return true;
		}

		if (addr == 0xFE5A) { // fdd data reg
			// Any data write ends marker seeking.
			seekingMarker = false;			
			if (diskEnabled) {
				drive.deferredWrite((controlReg >> CON_HEAD) & 1, data);
			}
			return true;
		}
		return false;
	}

	/**
	 * Catch-up with disk seek/write operations 
	 * (done automatiacally)
	 */
	public void catchUp() {
		// lastCycles moves forward only by what was consumed, so a source that runs backwards is
		// ignored.
		long cyclesPassed = timeSource.getCycles() - lastCycles;
		if (cyclesPassed > 0) {
			if (drives[0]!=null)
				drives[0].cycles(cyclesPassed);
			if (drives[1]!=null)
				drives[1].cycles(cyclesPassed);
		}
		lastCycles += cyclesPassed;
	}

	/**
	 * Creates an emulation of FDD Controller with two attached drives
	 * 
	 * @param driveA Drive 0
	 * @param driveB Drive 1
	 * @param timeSource source of CPU cycle count
	 */
	public FDDController(FloppyDisk driveA, FloppyDisk driveB, TimeSource timeSource) {
		drives[0] = driveA;
		drives[1] = driveB;
		this.timeSource = timeSource;
		// The starting point is taken from the time source, so emulated time before construction
		// is not replayed to the drives.
		this.lastCycles = timeSource.getCycles();
	}

	public void setMemorySelector(BKMemorySelector memSel) {
		memSelector = memSel;
	}

}
