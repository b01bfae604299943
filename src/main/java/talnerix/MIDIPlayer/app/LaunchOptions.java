/*
 * Turns command-line arguments into public option fields by scanning them left to right and
 * matching options without regard to case. A plain argument, or the one after "--", becomes the
 * file and ends the scan, as do help and version switches.
 */
package talnerix.MIDIPlayer.app;

import java.io.File;

public class LaunchOptions {
	public File fileToOpen;
	public boolean showHelp, showVersion;
	public boolean april, disableApril;

	public static LaunchOptions parse(String[] args) throws IllegalArgumentException {
		LaunchOptions options = new LaunchOptions();
		for(int i = 0; i < args.length; i ++) {
			String arg = args[i];
			if("--".equals(arg)) {
				// 次の引数をファイルとみなす
				if(i + 1 < args.length) {
					options.fileToOpen = new File(args[i + 1]);
				}
				break;
			}
			// Later arguments go unchecked: ["--april", "song.mid", "--bogus"] sets april and the
			// file without throwing.
			if(!arg.startsWith("-")) {
				options.fileToOpen = new File(arg);
				break;
			}

			if("-h".equalsIgnoreCase(arg) || "--help".equalsIgnoreCase(arg)) {
				options.showHelp = true;
				break;
			}
			if("--version".equalsIgnoreCase(arg)) {
				options.showVersion = true;
				break;
			}

			if("--april".equalsIgnoreCase(arg)) {
				options.april = true;
			} else if("--no-april".equalsIgnoreCase(arg)) {
				options.disableApril = true;
			} else {
				throw new IllegalArgumentException("Unknown option: " + arg);
			}
		}
		return options;
	}
}
