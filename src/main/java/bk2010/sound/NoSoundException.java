package bk2010.sound;

/** Indicates that required sound system resources could not be obtained. */
public class NoSoundException extends Throwable {
	public NoSoundException() {
		super();
	}

	public NoSoundException(String message) {
		super(message);
	}

	public NoSoundException(Throwable cause) {
		super(cause);
	}

	public NoSoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
