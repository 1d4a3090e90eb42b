package bk2010.hardware;

/**
 * Provides basic timing functions
 */
public interface TimeSource {

	/**
	 * Returns CPU cycle count passed since beginning of emulation 
	 * @return cycle count (long)
	 */
	long getCycles();
}
