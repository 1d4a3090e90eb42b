/*
 * Multiplies another time source's cycle count by a fixed integer factor, so a reading of 100 with
 * scale 3 gives 300.
 */
package bk2010.hardware;

/**
 * Delayed or speeded-up time "adapter"
 */
public final class TimeScaler implements TimeSource {

	TimeSource ref;
	int scale;
	
	public TimeScaler(TimeSource reference, int scale) {
		this.ref = reference;
		this.scale = scale;
	}

	@Override
	public long getCycles() {
		return ref.getCycles() * scale;
	}
}
