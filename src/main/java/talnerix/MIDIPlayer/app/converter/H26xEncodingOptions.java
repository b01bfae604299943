/*
 * Mutable H.26x encoder settings that become ffmpeg arguments: a preset, plus either a fixed
 * bitrate or a CRF quality value. clone returns a shallow copy, which fully separates the copy
 * because every field is a String, an enum or a primitive.
 */
package talnerix.MIDIPlayer.app.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class H26xEncodingOptions implements Cloneable, IEncodingOptions {

	public static enum BitrateType {
		CONSTANT, VARIABLE
	}

	public String preset = "veryfast";

	public BitrateType bitrateType = BitrateType.VARIABLE;
	public int bitrateKbps = 6000;
	public double bitrateCrf = 20;

	@Override
	public List<String> createFFmpegArgs() {
		ArrayList<String> args = new ArrayList<>();

		args.add("-preset");
		args.add(preset);

		switch (bitrateType) {
		case CONSTANT:
			args.add("-b:v");
			// For example, 6000 becomes "6000k".
			args.add(bitrateKbps + "k");
			break;
		case VARIABLE:
			args.add("-crf");
			// Locale.ROOT keeps a period as the decimal separator whatever the default locale is,
			// so 20 becomes "20.0".
			args.add(String.format(Locale.ROOT, "%.1f", bitrateCrf));
			break;
		default:
			throw new IllegalArgumentException(
					"Unknown bitrateType set: " + bitrateType);
		}

		return args;
	}

	@Override
	public H26xEncodingOptions clone() {
		try {
			return (H26xEncodingOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
}
