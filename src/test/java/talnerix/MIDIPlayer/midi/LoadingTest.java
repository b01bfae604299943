/*
 * Loads generated MIDI files and zips with both loaders, chosen through the loaderThreads setting,
 * and compares the results as lines of text. It checks that both loaders give the same tempos and
 * notes, that a colour event keeps its alpha, and that malformed input fails or ends within ten
 * seconds. app and dir come from WithApp.
 */
package talnerix.MIDIPlayer.midi;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;


class LoadingTest extends WithApp {

	/**
	 * Writes the loader settings into the shared app config before each load; 1 thread must give
	 * MIDILoader, and the other value used here, 0, must give MIDILoaderMultithreaded.
	 */
	private static MIDISequence load(File file, int threads, boolean notesOnly) throws Exception {
		app.getConfig().midi.loaderThreads = threads;
		app.getConfig().midi.loadNotesOnly = notesOnly;
		AbstractMIDILoader loader = app.createLoader(file);
		assertEquals(threads == 1 ? MIDILoader.class : MIDILoaderMultithreaded.class, loader.getClass());
		return loader.load();
	}

	/**
	 * One summary line, then each tempo as tick and bpm, then each note by track, so a mismatch
	 * shows which value differs.
	 */
	private static List<String> describe(MIDISequence seq) {
		List<String> l = new ArrayList<>();
		l.add("length " + seq.getLength() + " resolution " + seq.resolution + " notes " + seq.getNotes()
				+ " noteTracks " + seq.noteTrackCount);
		seq.tempos.forEach(t -> l.add("tempo " + t.tick + " " + t.bpm));
		seq.tracks.forEach(t -> t.notes.forEach(n -> l.add("note " + n.track + " " + n.channel + " " + n.tick + " "
				+ n.note + " " + n.gate + " " + n.vel)));
		return l;
	}

	@Test
	void bothLoadersReadAFileAndAZipAlike() throws Exception {
		File mid = write(new File(dir, "song.mid"), song());
		// The zip puts a text file before the MIDI file, which sits inside a folder.
		File zip = zip(new File(dir, "song.zip"), "readme.txt", "x", "in/song.mid", song());
		List<String> expected = List.of("length 960 resolution 480 notes 3 noteTracks 2", "tempo 0 120.0", "tempo 960 240.0",
				"note 0 0 0 60 480 100", "note 0 0 480 64 480 100", "note 1 1 0 67 960 100");
		for (File f : new File[] { mid, zip }) {
			assertEquals(expected, describe(load(f, 1, false)), f.getName());
			assertEquals(expected, describe(load(f, 0, false)), f.getName());
		}
	}

	@Test
	void colourEventKeepsItsAlpha() throws Exception {
		File mid = write(new File(dir, "alpha.mid"), smf(480,
				bytes(0, 0xFF, 0x0A, 8, 0, 0x0F, 0x7F, 0, 0x33, 0x66, 0x99, 0x80, 0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0)));
		// getRGB returns alpha in the top byte, so the 0x80 there shows the alpha was kept.
		assertEquals(0x80336699, load(mid, 1, false).tracks.get(0).color.getRGB());
		assertEquals(0x80336699, load(mid, 0, false).tracks.get(0).color.getRGB());
	}

	@Test
	void malformedFilesFailOrEndWithoutHanging() throws Exception {
		// The SysEx says 127 bytes, but the track ends 2 bytes later
		File sysex = write(new File(dir, "sysex.mid"),
				smf(480, bytes(0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0, 0, 0xF0, 0x7F, 1, 2)));
		// A RIFF header instead of an SMF one, rejected by both loaders with InvalidMIDIException
		// itself.
		File header = write(new File(dir, "header.mid"), bytes('R', 'I', 'F', 'F', 0, 0, 0, 6));
		// The preemptive timeout runs the body on another thread, so a hanging loader fails the
		// test instead of blocking it.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// With notes only, both loaders count the one note before the cut SysEx.
			assertEquals(1, load(sysex, 0, true).getNotes());
			assertEquals(1, load(sysex, 1, true).getNotes());
			// Reading everything with the multithreaded loader fails, and its InvalidMIDIException
			// arrives as the cause of a RuntimeException.
			RuntimeException ex = assertThrows(RuntimeException.class, () -> load(sysex, 0, false));
			assertInstanceOf(InvalidMIDIException.class, ex.getCause());
			assertThrows(InvalidMIDIException.class, () -> load(header, 1, false));
			assertThrows(InvalidMIDIException.class, () -> load(header, 0, false));
		});
	}
}
