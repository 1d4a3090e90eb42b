package bk2010.sound;

import bk2010.hardware.TimeSource;

import java.util.Arrays;

public final class SoundRenderer {
	/**
	 * Fixed-point scale for cycle counts; fractions of a cycle are kept in 1/4096 units.
	 */
	private static final int FPBASE = 4096;
	
	private final StreamOutput so;
	private final TimeSource ts;
	
	private final int xCPS;
	private final float recCps;
	private SoundProvider synth;
	
	private static final int BUF_SIZE = 32768;
	private static final int BUF_MASK = BUF_SIZE - 1;
	/** Sound buffer holding the actual samples, decimated and converted to 16 bits. */
	private byte[] buf = new byte[BUF_SIZE];
	/** Insertion point in the audio buffer, in bytes. */
	private int head = 0;
	private int tail = 0;
	
	/** Timestamp (CPU counter) of the last sound state change. */
	private long lastUpdate;
	private int xSubSampleOffset = 0;
	/** Beeper-on levels (signed so they don't spoil covox playback). */
	private static final int SND_ON = 16, SND_OFF = -16;
	private static final int SND_REST = 0;
	
	/** Inter-sample sound level sampling accumulator. */
	private int xAcc = 0;
	
	/** Sample value for the currently set tone level. */
	private int val = SND_OFF;
	/** Sample value component from covox. */
	private int covoxVal = 0;
	/** Sample value from the system bit (beeper). */
	private int bitVal = SND_OFF;
	private int feedback = 0;
	private boolean filterOn;
	
	public SoundRenderer(StreamOutput output, TimeSource timeSource, float cyclesPerSample) {
		so = output;
		ts = timeSource;
		// e.g. 62.5 cycles per sample gives 256000.
		xCPS = Math.round(cyclesPerSample * FPBASE);
		recCps = 1.0f/xCPS;
		Arrays.fill(buf, (byte) 0);
		lastUpdate = ts.getCycles();
	}
	
	/** Set the optional additional sound source if any. */
	public void setSynth(SoundProvider aSynth) {
		synth = aSynth;
	}

	/** Set DC blocking/lowpass filter operating mode. */
	public void setFilterEnable(boolean en) {
		filterOn = en;
	}
	
	/** Catch up with the program execution in the sound domain. */
	public void catchUp() {
		long cycles = ts.getCycles();
		
		// Cast before scaling; a gap of about 524288 cycles or more overflows int.
		int xStep = (int)(cycles - lastUpdate)*FPBASE;
		int xRem = xCPS - xSubSampleOffset;
		// Still inside the current sample: only accumulate the level weighted by elapsed time.
		if(xStep < xRem) {
			xAcc += val * xStep;
			xSubSampleOffset += xStep;
			lastUpdate = cycles;
			return;
		}
		
		xAcc += val * xRem;
		// Sum and scale the accumulated level, save the sample
		int sum = (int)(xAcc * recCps * 256);
		if(synth != null)
			sum += synth.nextSample();
		if(filterOn) {
			// One-pole lowpass: 3/4 of the previous output plus 1/4 of the new sample.
			feedback = feedback/2 + feedback/4 + sum/4;
			sum = feedback;
		}
		// Little-endian 16-bit samples to match the line format; head stays even so head+1 is in
		// range.
		buf[head] = (byte)( sum & 255);
		buf[head + 1] = (byte)((sum & 0xFF00) >> 8);
		head = (head + 2) & BUF_MASK;
		
		xStep -= xRem;
		xSubSampleOffset = 0;
		xAcc = 0;

		// Emit the further whole samples covered by the remaining step.
		while(xStep >= xCPS) {
			sum = (int)(val*xCPS*recCps * 256);
			if(synth != null)
				sum += synth.nextSample();
			if(filterOn) {
				feedback = feedback/2 + feedback/4 + sum/4;
				sum = feedback;
			}
			buf[head] = (byte)( sum & 255);
			buf[head + 1] = (byte)((sum & 0xFF00) >> 8);
			head = (head + 2) & BUF_MASK;			
			xStep -= xCPS;
		}

		// The leftover fraction starts the next sample's accumulator.
		xAcc = val * xStep;
		xSubSampleOffset = xStep;
		
		lastUpdate = cycles;		
	}
	
	/** Set the beeper signal level according to the (maybe only most significant) bit value. */
	public void updateBit(int maskedVal) {
		// Earlier time must be rendered at the old level before the level changes.
		catchUp();
		bitVal = (maskedVal == 0) ? SND_OFF : SND_ON;
		val = bitVal + covoxVal + SND_REST;
	}
	
	/** Set the covox signal level according to the low 8 bits of the value; higher bits are ignored. */
	public void updateCovox(int value) {
		catchUp();
		// Maps 0..255 to about -32..31, comparable to the beeper's ±16.
		covoxVal = ((value & 255) - 128)/4;
		val = bitVal + covoxVal + SND_REST;
	}
	
	/** Write out data from the internal buffer. */
	public void push() {
		catchUp();
		
		if(head == tail)
			return;
		
		// Bytes pending; output wraps silently if more than BUF_SIZE accumulate between pushes.
		int count = (head - tail) & BUF_MASK;
		if(count > 1924 || count <= 0)
			System.out.print('#' + Integer.toString(count) + '#');
		
		if(head < tail) {
			// Write into the line in two steps to avoid explicit copying. 
			so.pushSamples(buf, tail, BUF_SIZE - tail);
			if(head > 0)
				so.pushSamples(buf, 0, head);
		} else {
			so.pushSamples(buf, tail, head - tail);
		}
		tail = head;
	}
	
}
