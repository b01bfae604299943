/*
 * Checks the command line: what main prints for help and version, and how LaunchOptions.parse
 * sorts flags, the file to open and unknown options.
 */
package talnerix.MIDIPlayer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.LaunchOptions;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

class LaunchTest {

	private static String runMain(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed text can be returned; the finally
		// restores it even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			MIDIPlayerMain.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void helpAndVersionPrintAndReturn() {
		// With both flags given, only the help text is printed, so it starts with the usage line
		// and lacks the version type.
		String help = runMain("--help", "--version");
		assertTrue(help.startsWith("Usage: java -jar MIDIPlayer.jar"));
		assertFalse(help.contains(MIDIPlayerApp.VERSION_TYPE));
		assertTrue(runMain("--version").contains(MIDIPlayerApp.VERSION + " (" + MIDIPlayerApp.VERSION_TYPE + ")"));
	}

	@Test
	void parsesOptionsAndFile() {
		assertThrows(IllegalArgumentException.class, () -> LaunchOptions.parse(new String[] { "--bogus" }));
		// An unknown flag alone throws, but after a file name it does not; after "--" the next
		// argument is a file even though it starts with a dash.
		LaunchOptions o = LaunchOptions.parse(new String[] { "--april", "song.mid", "--bogus" });
		assertTrue(o.april);
		assertEquals(new File("song.mid"), o.fileToOpen);
		o = LaunchOptions.parse(new String[] { "--no-april", "--", "-dash.mid" });
		assertTrue(o.disableApril);
		assertEquals(new File("-dash.mid"), o.fileToOpen);
	}
}
