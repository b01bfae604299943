/*
 * Checked exception thrown when the input does not follow the Standard MIDI File layout.
 */
package talnerix.MIDIPlayer.midi;

public class InvalidMIDIException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidMIDIException() {

	}

	public InvalidMIDIException(String msg) {
		super(msg);
	}
}
