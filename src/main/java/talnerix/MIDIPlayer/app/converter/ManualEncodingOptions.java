package talnerix.MIDIPlayer.app.converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ManualEncodingOptions implements IEncodingOptions {

	public String ffmpegArgs = "";

	@Override
	public List<String> createFFmpegArgs() {
		// A blank string splits into one empty token, which means no extra arguments.
		String[] args = ffmpegArgs.split("\\s+");
		if (args.length == 1 && args[0].isEmpty())
			return Collections.emptyList();
		return Arrays.asList(args);
	}

}
