/*
 * Checks sound output end to end. A four-note MIDI file is written, the main window is started
 * with it as the file to open on the default Java synthesizer, and the PCM file named by
 * stubs.audio.file is read until a sample peak reaches 1000 or 15 s pass.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;

/**
 * Opens a MIDI file from the command line and plays it through Gervill on the stand-in sound card
 * (stubs/), which writes the PCM to stubs.audio.file.
 */
class SynthPlayTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void filePlaysAudiblyThroughGervill() throws Exception {
		File midi = dir.resolve("scale.mid").toFile();
		Path pcm = dir.resolve("out.raw");
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		for (int i = 0; i < 4; i++) {
			// Note i starts at tick 240·i and ends 200 ticks later, so notes 60 to 63 never
			// overlap; at 480 ticks per quarter, each note is a little under an eighth note.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 100), i * 240L));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 240L + 200));
		}
		MidiSystem.write(seq, 0, midi);

		MIDIPlayerConfigFile cf = new MIDIPlayerConfigFile(dir.resolve("config.yml").toFile());
		cf.reset();
		cf.getConfig().updateChecker.checkOnStartup = false;
		// Set before the window starts, and cleared in the finally so it does not carry over to
		// other tests in the same JVM.
		System.setProperty("stubs.audio.file", pcm.toString());
		AbstractMIDIRenderer.registerRenderer(DefaultMIDIRenderer.class); // as MIDIPlayerMain does
		MIDIPlayerApp app = new MIDIPlayerApp(LaunchOptions.parse(new String[] { midi.getPath() }), cf);
		try {
			CountDownLatch started = new CountDownLatch(1);
			app.start(MidiSystem.getSynthesizer().getDeviceInfo(), started::countDown);
			assertTrue(started.await(10, TimeUnit.SECONDS));
			int peak = 0;
			for (long end = System.currentTimeMillis() + 15000; peak < 1000 && System.currentTimeMillis() < end; Thread.sleep(200)) {
				// The whole file is reread on each pass as little-endian 16-bit samples, and peak
				// keeps the largest absolute value seen.
				ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(pcm)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
				while (samples.hasRemaining()) peak = Math.max(peak, Math.abs(samples.get()));
			}
			assertTrue(peak >= 1000, "peak " + peak);
		} finally {
			SwingUtilities.invokeAndWait(app::stop);
			System.clearProperty("stubs.audio.file");
		}
	}
}
