/*
 * Encoder settings that can turn themselves into ffmpeg command-line arguments.
 */
package talnerix.MIDIPlayer.app.converter;

import java.util.List;

public interface IEncodingOptions {
	public List<String> createFFmpegArgs();
}
