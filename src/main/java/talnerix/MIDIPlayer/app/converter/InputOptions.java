/*
 * Converter inputs: the ffmpeg executable, the MIDI file, an audio file and whether audio is
 * included; clone shares the File objects.
 */
package talnerix.MIDIPlayer.app.converter;

import java.io.File;

public class InputOptions implements Cloneable {
	public File ffmpeg;
	public File midi;
	public File audio;
	public boolean includeAudio;

	@Override
	public InputOptions clone() {
		try {
			return (InputOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
}
