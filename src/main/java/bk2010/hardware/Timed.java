package bk2010.hardware;

/**
 * Interface for tick-based emulation
 */
public interface Timed {

	/**
	 * Executes specified number of cycles
	 * 
	 * @param count number of CPU cycles
	 */
	void cycles(long count);
}
