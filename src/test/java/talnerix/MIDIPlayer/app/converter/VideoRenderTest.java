/*
 * Builds one MIDI file and one started app, shared through static fields by every test in the
 * class. The render tests then produce small 160x90 videos at 10 fps through VideoRenderBatch and
 * compare what ffprobe reports. Two more tests check the rendering options panel and how manual
 * ffmpeg arguments are split, without rendering anything.
 */
package talnerix.MIDIPlayer.app.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.TestData;
import talnerix.MIDIPlayer.app.LaunchOptions;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;

/**
 * Renders a generated two-second MIDI file to mp4 with the real ffmpeg, joined as RenderToVideoDialog
 * joins the batch, and reads the result back with ffprobe.
 */
class VideoRenderTest {

	@TempDir
	static File dir;
	private static MIDIPlayerApp app;
	private static File midi;

	@BeforeAll
	static void startApp() throws Exception {
		// Two seconds at the default 120 bpm: 1920 ticks of 480 per quarter note.
		Sequence s = new Sequence(Sequence.PPQ, 480);
		Track t = s.createTrack();
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 1920));
		midi = new File(dir, "song.mid");
		// Written as a type 1 file, the format that keeps separate tracks.
		MidiSystem.write(s, 1, midi);

		// as MIDIPlayerMain registers it before the app starts
		AbstractMIDIRenderer.registerRenderer(DefaultMIDIRenderer.class);
		// The app's own config path, reset to defaults with the startup update check turned off so
		// starting the app does not check for updates.
		MIDIPlayerConfigFile configFile = new MIDIPlayerConfigFile(MIDIPlayerApp.CONFIG_FILE);
		configFile.reset();
		configFile.getConfig().updateChecker.checkOnStartup = false;
		// The app is built and started on the Swing event thread, where Swing components must be
		// created.
		SwingUtilities.invokeAndWait(() -> {
			app = new MIDIPlayerApp(LaunchOptions.parse(new String[0]), configFile);
			app.start(null, null);
		});
		// An empty task queued after start returns only once the events that start queued ahead of
		// it have run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Sets size and frame rate on whichever options are passed, runs the batch on the calling
	 * thread and asserts a zero exit code, then returns ffprobe's width, height, frame rate and
	 * duration in that order; e.g. output "160,90,10/1\n5.1" splits into four parts.
	 */
	private static String[] render(String name, RenderingOptions rendering) throws Exception {
		InputOptions input = new InputOptions();
		// ffmpeg is expected at this fixed path, while ffprobe below is looked up on the PATH.
		input.ffmpeg = new File("/usr/bin/ffmpeg");
		input.midi = midi;
		OutputOptions output = new OutputOptions();
		output.file = new File(dir, name + ".mp4");
		rendering.width = 160;
		rendering.height = 90;
		rendering.framerate = 10;
		VideoRenderBatch batch = new VideoRenderBatch(app, input, new VideoRenderBatch.RenderItem[] {
				new VideoRenderBatch.RenderItem(output, new H26xEncodingOptions(), rendering) });
		batch.run();
		assertEquals(0, batch.getExitCode());

		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
				"-show_entries", "stream=width,height,r_frame_rate:format=duration", "-of", "csv=p=0:s=,",
				output.file.getPath()).redirectErrorStream(true).start();
		// Fails instead of hanging if ffprobe has not ended within 30 seconds; its error output is
		// merged in, so any error text lands in the returned parts.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes()).trim().split("\\s*[,\\n]\\s*");
	}

	@Test
	void rendersSizeFrameRateAndLength() throws Exception {
		String[] probe = render("current", new RenderingOptions());
		assertEquals("160", probe[0]);
		assertEquals("90", probe[1]);
		assertEquals("10/1", probe[2]);
		// song 2 s + preroll 3 s (forced by the credit overlay)
		assertTrue(Double.parseDouble(probe[3]) >= 5.0, probe[3]);
	}

	@Test
	void rendersWithDefaultPackChosen() throws Exception {
		RenderingOptions rendering = new RenderingOptions();
		// Takes the pack from these options instead of the app's current one, with no pack given.
		rendering.useCurrentResourcePack = false;
		rendering.resourcePack = null;
		assertEquals("160", render("defaultPack", rendering)[0]);
	}

	@Test
	void setOptionsShowsStoredRendererAndPreroll() throws Exception {
		RenderingOptions stored = new RenderingOptions();
		stored.useCurrentRenderer = false;
		// A new String object rather than the literal, so only an equals comparison can match it.
		stored.renderer = new String("DefaultMIDIRenderer"); // as read back from a file
		stored.overlayCredit = false;
		stored.preroll = 1234;
		SwingUtilities.invokeAndWait(() -> {
			RenderingOptionsPanel panel = new RenderingOptionsPanel(app, new RenderingOptions());
			panel.setOptions(stored);
			// The renderer box is found as the combo box whose model lists DefaultMIDIRenderer
			// past index 0, and the stored name must be the selected item.
			assertEquals("DefaultMIDIRenderer", TestData.find(panel, JComboBox.class,
					c -> ((DefaultComboBoxModel<?>) c.getModel()).getIndexOf("DefaultMIDIRenderer") > 0).getSelectedItem());
			// With the credit overlay off, the spinner holding the stored 1234 must be enabled.
			assertTrue(TestData.find(panel, JSpinner.class, s -> s.getValue().equals(1234)).isEnabled());
		});
	}

	@Test
	void manualArgsSplitOnWhitespace() {
		ManualEncodingOptions manual = new ManualEncodingOptions();
		// the dialog's empty override box, before any typing
		assertTrue(manual.createFFmpegArgs().isEmpty());
		// a leading newline, which the box turns into a space
		manual.ffmpegArgs = " -crf  20";
		// The leading space and the double space produce no empty arguments.
		assertEquals(List.of("-crf", "20"), manual.createFFmpegArgs());
	}
}
