package bk2010.hardware.bus;

/**
 * Data transfer object used as lightweight "transactional memory" 
 * for slave-to-master communication
 */
public final class QBusReadDTO {

	/**
	 * A default of -1 reads back as 0xFFFF when no slave sets a value.
	 */
	public short value = -1;

	public QBusReadDTO() {
	}

	public QBusReadDTO(short value) {
		this.value = value;
	}

	public QBusReadDTO(int value) {
		this.value = (short) value;
	}

	/**
	 * Unsigned view of the value: -1 gives 65535.
	 */
	public int getInt() {
		return value & 0xffff;
	}
}
