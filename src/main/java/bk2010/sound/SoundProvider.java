package bk2010.sound;

public interface SoundProvider {
	/** Produces the next sample value. */
	int nextSample();
}
