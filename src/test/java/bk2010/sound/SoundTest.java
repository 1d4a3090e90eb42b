package bk2010.sound;

import static org.junit.Assert.assertEquals;

import bk2010.Rig;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The sound path as Emulator joins it (machine, SoundRenderer, StreamOutput on the stand-in audio
 * device, WaveWriter for tape output), and the tape input read back through the machine.
 */
public class SoundTest {
	long now;

	@Test
	public void beeperAndCovoxReachTheTapeOutputAndComeBackOnBit5() throws Throwable {
		BaseBK001x machine = Rig.machine(() -> now);
		StreamOutput so = new StreamOutput();
		File wav = new File("sound.wav");
		WaveWriter writer = new WaveWriter(wav);
		so.setWaveWriter(writer);
		// At 62.5 cycles a sample, 12500 cycles of now make 200 samples.
		SoundRenderer sr = new SoundRenderer(so, () -> now, 62.5f);
		machine.setSoundRenderer(sr);
		machine.setCovoxMode(1);

		// 200 samples each: beeper low, beeper high, beeper high with the covox at 0377
		now = 12500;
		// Each write takes effect at the current now, so the previous level fills the samples up
		// to it.
		machine.writeWord(0177716, (short) 0100);
		now = 25000;
		machine.writeWord(0177714, (short) 0377);
		now = 37500;
		sr.push();
		writer.close();

		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header plus 600 16-bit samples.
		assertEquals(44 + 600 * 2, data.limit());
		// Samples 100, 300 and 500 sit mid-segment. Covox 0377 adds 31*256 on top of beeper high.
		assertEquals(-16 * 256, data.getShort(44 + 100 * 2), 2);
		assertEquals(16 * 256, data.getShort(44 + 300 * 2), 2);
		assertEquals((16 + 31) * 256, data.getShort(44 + 500 * 2), 2);

		// Tape input: one tape sample every 68 CPU cycles
		now = 0;
		BaseBK001x reader = Rig.machine(() -> now);
		reader.setTapeReader(new WaveReader(wav));
		QBusReadDTO dto = new QBusReadDTO();
		// Sample 100 lies in the low segment and sample 250 in the high one, seen as bit 5 of
		// 0177716.
		now = 100 * 68;
		reader.readWord(0177716, dto);
		assertEquals(0, dto.value & 040);
		now = 250 * 68;
		reader.readWord(0177716, dto);
		assertEquals(040, dto.value & 040);
	}

	/** Counts the falls from the top quarter to the bottom quarter in one second of samples. */
	static int falls(AY8910 ay) {
		// 3 MHz at 62.5 cycles a sample is 48000 samples, one second.
		int[] s = new int[48000];
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < s.length; i++) {
			s[i] = ay.nextSample();
			min = Math.min(min, s[i]);
			max = Math.max(max, s[i]);
		}
		int count = 0;
		boolean high = false;
		for (int v : s) {
			// A fall counts only after the top quarter was reached, so wiggles near the middle are
			// not counted twice.
			if (v > max - (max - min) / 4) {
				high = true;
			} else if (high && v < min + (max - min) / 4) {
				high = false;
				count++;
			}
		}
		return count;
	}

	static void write(AY8910 ay, int reg, int value) {
		ay.setRegIndex(reg);
		ay.writeReg((byte) value);
	}

	@Test
	public void ayToneAndEnvelopeRates() {
		// 3 MHz, 62.5 cycles a sample: the tone flips every period * 16 cycles
		AY8910 ay = new AY8910(62.5f);
		// Period 100 flips every 1600 cycles, a full wave takes 3200, about 937 falls.
		write(ay, AY8910.REG_A_FINE, 100);
		// Mixer bits are active low: 076 enables tone A only, and 077 enables nothing.
		write(ay, AY8910.REG_MIXER, 076);
		write(ay, AY8910.REG_AMP_A, 15);
		assertEquals(3000000 / 3200, falls(ay), 2);

		// the envelope steps every period * 32 cycles, 16 steps a ramp
		ay = new AY8910(62.5f);
		write(ay, AY8910.REG_MIXER, 077);
		// Amplitude 16 hands channel A to the envelope. Shape 014 repeats a rising ramp with one
		// fall each, 10 * 32 * 16 = 5120 cycles a ramp.
		write(ay, AY8910.REG_AMP_A, 16);
		write(ay, AY8910.REG_ENV_FINE, 10);
		write(ay, AY8910.REG_ENV_SHAPE, 014);
		assertEquals(3000000 / (10 * 32 * 16), falls(ay), 2);
	}
}
