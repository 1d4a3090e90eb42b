package bk2010.sound;

import java.util.Arrays;

/**
 * Emulates a three-channel tone, noise and envelope generator, stepped once per CPU cycle and
 * sampled at a fixed rate.
 */
public final class AY8910 implements SoundProvider {
	/** CPU cycle time step: 1/64 of a single cycle */
	private int xCps;
	private int xSubPos;
	
	private static final int xScale = 64;
	
	private int cycles = 0; // arbitrary phase
	
	/** Scaled value accumulator, kept while skipping over "rare" events. */
	private int keep = 0; 
	
	/** Register values of the AY. */
	private int[] ayRegs = new int[16];
	/** AY register address currently input internally. */
	private int selectedReg = -1;	

	/** Relative volumes of each of the 16 AY amplitude values. */
	private static final int[] vol = {0, 836, 1212, 1773, 2619, 3875, 5397, 8823,
						10392, 16706, 23339, 29292, 36969, 46421, 55195, 65535};
	
	/** AY tone generator periods. */
	private int[] tones = new int[3];
	/** Tone channels' counters. */
	private int[] toneCntrs = new int[3];
	/** Tone outputs. */
	private int[] toneToggles = new int[3];
	
	private int envelopePeriod;
	private int envelopeCntr;
	private int envelope;
	private int negEnvelope;
	private boolean sustain;
	
	private int noiseSR = (1 << 16) - 1;
	private int noisePeriod;
	private int noiseCntr;
	
	private int mix;
	
	/** Create a signal generator for the given number of CPU cycles per sample. */
	public AY8910(float cyclesPerSample) {
		// Fixed-point cycles per sample in 1/64 units; e.g. 62.5 cycles per sample gives 4000.
		xCps = Math.round(cyclesPerSample * xScale);
		Arrays.fill(toneToggles, 0);
	}
	
	private void updateNoise() {
		int n = noiseSR;
		if((n & 1) != 0)
			n = noiseSR ^= 0x12000;
		noiseSR = n >> 1;
	}
	
	/** Updates AY outputs for each simulated CPU clock cycle. */
	public void nextCycle() {
		int oldcycles = cycles++;
		int changed = oldcycles ^ cycles;
		
		// Bit 4 flips once every 16 cycles, so the generators advance at 1/16 of the CPU clock.
		if((changed & 16) != 0) {
			// The changed bit is what on an AY chip would correspond to half-clock
			for(int i = 0; i < 3; i++) {
				int tmp = toneCntrs[i] - 1;
				// A period of 0 or 1 reloads each step, giving the highest tone.
				if(tmp <= 0) {
					tmp = tones[i];
					toneToggles[i] ^= 0xFFFFFFFF;
				}
				toneCntrs[i] = tmp;
			}
			noiseCntr--;
			if(noiseCntr <= 0) {
				noiseCntr = noisePeriod;
				updateNoise();
			}
			
			// Bit 5 flips once every 32 cycles: the full clock.
			if((changed & 32) != 0)	{
				if(--envelopeCntr <= 0) {
					envelopeCntr = envelopePeriod;
					if( !sustain) {
						// Envelope counts 0..15; negEnvelope XOR-inverts it to make decay or
						// alternate ramps.
						envelope = ++envelope & 15;
						if(envelope == 0) {
							int shape = ayRegs[REG_ENV_SHAPE];
							// Without CONTINUE the envelope ends at level 0 after one ramp,
							// whatever the other bits.
							if((shape & ENV_CONTINUE) == 0) {
								sustain = true;
								negEnvelope = 0;
							} else {
								if((shape & ENV_ALTERNATE) != 0)
									negEnvelope ^= 15;
								if((shape & ENV_HOLD) != 0) {
									sustain = true;
									negEnvelope ^= 15;
								}
							}
						}
					}
				} // if envelope time
				
				mix = 0;
				for(int chan = 0; chan < 3; chan++) {
					int isOn = 0xFFFFFFFF;
					if( (ayRegs[REG_MIXER] & (1 << chan)) == 0)
						isOn = toneToggles[chan];
					// Enabled noise gates the channel off whenever the noise bit is 0.
					if( (ayRegs[REG_MIXER] & (8 << chan)) == 0 &&
							(noiseSR & 1) == 0)
						isOn = 0;
					
					int amp = ayRegs[REG_AMP_A + chan];
					// Bit 4 of the amplitude register selects the envelope level instead of the
					// fixed one.
					if((amp & 16) == 0)
						amp &= 15;
					else
						amp = envelope ^ negEnvelope;
					int AYval = vol[amp];
					
					mix += AYval & isOn;					
				}
			} // if full tone clock
		}
	}
	
	
	@Override
	public int nextSample() {
		int acc = keep;
		// Crossing a whole-cycle boundary splits the sample interval so the mix before and after
		// each cycle is weighted by its time share.
		if(xSubPos + xCps >= xScale) {
			int fixRem = xCps;
			int step = xScale - xSubPos;
			acc += mix * step;
			fixRem -= step;
			nextCycle();
			while(fixRem >= xScale) {
				acc += mix * xScale;
				fixRem -= xScale;
				nextCycle();
			}
			xSubPos = fixRem;
			acc += mix * fixRem;
		} else {
			acc += mix * xCps;
			xSubPos += xCps;
		}
		keep = 0;
		// Averages over the sample span; the divide by 16 and the 6144 offset scale and centre the
		// level.
		return acc / (xCps * 16) - 6144;
	}
	
	/** Selects an internal register to access. */
	public void setRegIndex(int reg) {
		selectedReg = reg;
	}
	
	/** Writes the data to the selected register; recalculate depending variables. */
	public void writeReg(byte data) {
		if(selectedReg < 0 || selectedReg >= 16)
			return;
		ayRegs[selectedReg] = data & 0xFF;
		if(selectedReg >= REG_A_FINE && selectedReg <= REG_C_COARSE) {
			for(int i = 0; i < 3; i++) {
				// Tone period is 12 bits, from fine plus the coarse register's low nibble.
				tones[i] = (ayRegs[i*2] | (ayRegs[i*2 + 1] << 8)) & 4095;
			}
		} else if(selectedReg == REG_ENV_COARSE || selectedReg == REG_ENV_FINE) {
			envelopePeriod = ayRegs[REG_ENV_FINE] | (ayRegs[REG_ENV_COARSE] << 8);
		} else if(selectedReg == REG_NOISE) {
			data &= 31;
			// Noise period is 5 bits, doubled.
			noisePeriod = data * 2;
		} else if(selectedReg == REG_ENV_SHAPE) {
			// Writing the shape restarts the envelope from its first step.
			envelope = 0;
			if( (data & ENV_ATTACK) == 0)
				negEnvelope = 15;
			else
				negEnvelope = 0;
			sustain = false;
			envelopeCntr = envelopePeriod;
		}
	}
	
	/**
	 * Prints 64 steps of every envelope shape using the same stepping as nextCycle.
	 */
	public static void main(String[] args) {
		for(int shape = 0; shape < 16; shape++) {
			System.out.print(Integer.toHexString(shape) + ": ");
			int envelope = 0;
			int negEnvelope;
			if( (shape & ENV_ATTACK) == 0)
				negEnvelope = 15;
			else
				negEnvelope = 0;
			boolean sustain = false;
			for(int i = 0; i < 64; i++) {
				System.out.print(Integer.toHexString(envelope ^ negEnvelope));
				System.out.append(' ');
				if( !sustain) {
					envelope = ++envelope & 15;
					if(envelope == 0) {
						if((shape & ENV_CONTINUE) == 0) {
							sustain = true;
							negEnvelope = 0;
						} else {
							if((shape & ENV_ALTERNATE) != 0)
								negEnvelope ^= 15;
							if((shape & ENV_HOLD) !=0) {
								sustain = true;
								negEnvelope ^= 15;
							}
						}
					}
				}					
			}
			System.out.println();
		}							
	}
	
	/** AY register addresses */
	protected static final int REG_A_FINE = 0;
	protected static final int REG_A_COARSE = 1;
	protected static final int REG_B_FINE = 2;
	protected static final int REG_B_COARSE = 3;
	protected static final int REG_C_FINE = 4;
	protected static final int REG_C_COARSE = 5;
	protected static final int REG_NOISE = 6;
	protected static final int REG_MIXER = 7;
	protected static final int REG_AMP_A = 8;
	protected static final int REG_AMP_B = 9;
	protected static final int REG_AMP_C = 10;
	protected static final int REG_ENV_FINE = 11;
	protected static final int REG_ENV_COARSE = 12;
	protected static final int REG_ENV_SHAPE = 13;
	/** Envelope shape register flags */
	protected static final int ENV_HOLD = 1;
	protected static final int ENV_ALTERNATE = 2;
	protected static final int ENV_ATTACK = 4;	
	protected static final int ENV_CONTINUE = 8;	
}
