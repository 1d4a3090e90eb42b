package bk2010.hardware.bus.registers;

import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

/**
 * Internal CPU Timer <br>
 * <ul>
 * <li>@177706 TMRSTART - read/write</li>
 * <li>@177710 TMRCOUNT - read only</li>
 * <li>@177712 TMRCONFIG - read/write</li>
 * </ul>
 */
public final class CPUTimer implements QBusSlave {

	private static final int TMR_STOP = 1;
	private static final int TMR_WRAPAROUND = 2;
	private static final int TMR_EXPIRECHECK = 4;
	private static final int TMR_SINGLEPASS = 8;
	private static final int TMR_RUN = 0x10;
	private static final int TMR_DIV16 = 0x20;
	private static final int TMR_DIV4 = 0x40;
	private static final int TMR_EXPIRED = 0x80;

	/**
	 * These reset values are repeated in reset() and must be kept in step with it.
	 */
	private short start = 0x1200;
	private short count = -1;
	private short config = -256; // 0xFF00
	private long cycles = 0; // last synchronized cycle count
	/**
	 * Cycles per timer tick: 128, multiplied by 4 with DIV4 and by 16 with DIV16, so 8192 with
	 * both.
	 */
	private long period = 128; // by default

	private TimeSource timeSource;

	public int getBaseAddress() {
		return 0xFFC6;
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
		// The timer advances lazily, so every access first catches up with the elapsed cycles.
		updateTimer();
		switch (addr) {
		case 0xFFC6:
			result.value = start;
			return true;
		case 0xFFC8:
			result.value = count;
			return true;
		case 0xFFCA:
			result.value = config;
			return true;
		}
		return false;
	}

	/**
	 * Byte writes change nothing but still synchronize the timer.
	 */
	public boolean writeByteAsWord(int addr, short data) {
		// if necessary, synchronize with timer
		updateTimer();
		// byte writes are ignored
		return true;
	}

	public boolean writeWord(int addr, short data) {
		// if necessary, synchronize with timer
		updateTimer();
		switch (addr) {
		case 0xFFC6:
			start = data;
			return true;
		case 0xFFC8:
			return true; // count cannot be written
		case 0xFFCA:
			setConfig(data);
			return true;
		}
		return false;
	}

	public void reset() {
		start = 0x1200;
		count = (short) 0xffff;
		config = -256;
	}

	/**
	 * Changing the configuration reloads the count from start and forces the high byte to FF.
	 */
	private void setConfig(short data) {
		int tmp = 128;
		if ((data & TMR_DIV4) != 0)
			tmp *= 4;
		if ((data & TMR_DIV16) != 0)
			tmp *= 16;
		period = tmp;
		count = start;
		config = (short) (data | 0xff00);
	}

	private void updateTimer() {
		long now = timeSource.getCycles();
		// With period 128, a jump of 300 cycles gives 2 ticks and leaves 44 cycles carried over.
		if (now - cycles < period) // no ticks occured
			return;

		// update timer state according to it's configuration
		long periods = (now - cycles) / period; 
		// Only whole periods are consumed, so leftover cycles count toward the next tick.
		cycles += periods * period; // back-patch timer start timestamp
		if ((config & TMR_STOP) != 0) { // timer in stop
			count = start;
			return;
		}
		
		if ((config & TMR_RUN) == 0) // timer not running
			return;

		// This section of code is a bit weird in actual BK0010 working logic
		if (periods >= (count & 0xFFFF)) { // count underflow
			if ((config & TMR_EXPIRECHECK) != 0)
				config |= TMR_EXPIRED;

			if (!((config & TMR_WRAPAROUND) != 0)) { 
				if ((config & TMR_SINGLEPASS) != 0) { // single pass: stop the timer
					config &= ~TMR_RUN;
					count = start;
					return;
				}

				// wrap count, restart count with count + start (like BK-0010)
				if (start == 0) 
					count -= periods; // wrap around
				else // reinit and wrap counter
					count = (short) (start - (periods - (count & 0xffff)) % (start & 0xffff));
				return;
			} 
		}
		// Wraparound mode and ordinary ticks both just subtract; the short wraps naturally.
		count -= periods; // still counting down
	}

	public void setTimeSource(TimeSource source) {
		timeSource = source;
	}
}
