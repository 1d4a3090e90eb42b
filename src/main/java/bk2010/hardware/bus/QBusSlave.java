package bk2010.hardware.bus;

/**
 * Interface for CPU bus slaves
 * 
 * <p>Implement this class to create component that can be connected 
 * to BK0010 `bus` object</p>
 */
public interface QBusSlave {
	/**
	 * Returns total number of words (16-bit) processed by this slave
	 * @return number of words
	 */
	int getNumWords();

	/**
	 * Returns base address of range supported by this slave
	 * @return base addres
	 */
	int getBaseAddress();

	/**
	 * Indicates slave interrupt request. This information is used 
	 * by CPU interrupt request routines.
	 * @return true if interrupt request is active
	 */
	boolean gotInterrupt();

	/**
	 * Returns interrupt vector previously supplied by slave.
	 * This function should remove interrupt request (that is, reset it
	 * return value of the next {@link gotInterrupt} called).
	 * @return interrupt vector to handle request
	 */
	byte interruptVector();
	
	/**
	 * Reset slave state
	 */
	void reset();

	/**
	 * Performs slave WORD read
	 * 
	 * <p>This function should return false if addr location is not 
	 * processed by this slave; however probing (eg for tape reader)
	 * can change device state.</p>
	 * 
	 * @param addr Address to read (CPU address, not Device Address!)
	 * @param result Data transfer object, used for return value
	 * @return true if slave processed the read request
	 */
	boolean readWord(int addr, QBusReadDTO result);

	/**
	 * Performs writing WORD data to desired address
	 * 
	 * @param addr Address to write data to
	 * @param data Data to write (16-bit value)
	 * @return true if write was successful
	 */
	boolean writeWord(int addr, short data);

	/**
	 * Performs single-byte write operation to WORD-oriented CPU bus
	 * 
	 * @param addr Address to write
	 * @param data Data to write (the other byte contains FFh)
	 * @return true if write was successful
	 */
	boolean writeByteAsWord(int addr, short data);
}
