package talnerix.MIDIPlayer.app.converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ManualEncodingOptions implements IEncodingOptions {

	public String ffmpegArgs = "";

	@Override
	public List<String> createFFmpegArgs() {
		// Trimmed so leading whitespace adds no empty token; a blank string still splits into one
		// empty token, which means no extra arguments.
		String[] args = ffmpegArgs.trim().split("\\s+");
		if (args.length == 1 && args[0].isEmpty())
			return Collections.emptyList();
		return Arrays.asList(args);
	}

}
