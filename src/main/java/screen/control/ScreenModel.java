/*
 * Base for per-brand screen protocols: it keeps the socket and display number, plus sentFrame,
 * response and frameLength, which every command overwrites. Power methods are abstract, and the
 * other setters return false unless overridden.
 */
package screen.control;

public abstract class ScreenModel {

	protected ScreenSocket connection;
	protected int displayNumber;
	
	byte[] sentFrame = null;
	byte[] response = null;
	int frameLength = 0;
	
	public ScreenModel(ScreenSocket connection, int displayNumber) {
		this.connection = connection;
		this.displayNumber = displayNumber;
	}

	public abstract Boolean powerOff();

	public abstract Boolean powerOn();

	public abstract int powerStatus();

	public Boolean setBrightness(int brightness) {
		return false;
	}

	public Boolean setSpeakerVolume(int volume) {
		return false;
	}
	
	/**
	 * Only the speaker level is passed on and audioOutVolume is ignored. A speaker value of -1
	 * returns false and sends nothing.
	 */
	public Boolean setSound(int speakerOutVolume, int audioOutVolume) {
		if (speakerOutVolume != -1)
			return setSpeakerVolume(speakerOutVolume);
		else
			return false;
	}
	
	public Boolean setSource(int source) {
		return false;
	}
}
