package bk2010.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Manages the host audio output.
 */
public final class StreamOutput {
	/**
	 * 48 kHz, 16-bit signed mono little-endian, matching the renderer's byte layout.
	 */
	private static final AudioFormat af = new AudioFormat(48000, 16, 1, true, false);
	private SourceDataLine line;
	protected WaveWriter waveOutFile;
	
	/**
	 * Tries to obtain audio stream output resources.
	 */
	public StreamOutput() throws NoSoundException {
		try {
			line = AudioSystem.getSourceDataLine(af);
			// Buffer of 8192 bytes, about 85 ms at this format.
			line.open(af, 8192);			
		} catch (LineUnavailableException | IllegalArgumentException e) {
			// No line, or no device for this format. The original exception is dropped.
			throw new NoSoundException();
		}
		line.start();
	}
	
	/** Save the received sound package to be saved to the file as Wave data. */
	public void setWaveWriter(WaveWriter wave) {
		waveOutFile = wave;
	}
	
	public void pushSamples(byte[] buf, int off, int len) {
		if( !line.isRunning())
			System.out.append('$');
		
		if(line.write(buf, off, len) != len)
			System.out.append('%');
		
		if(waveOutFile != null)
			waveOutFile.append(buf, off, len);
	}
	
	public long timeMillis() {
		// Milliseconds of audio the line has played since it was opened.
		return line.getMicrosecondPosition() / 1000;
	}	
}
