/*
 * Edits an InputOptions object in place through three file inputs and an audio checkbox, laid out
 * as labelled rows. Each FileInputPanel callback writes its file straight into the current
 * options, and the MIDI callback also forwards the file to the listener set with
 * setMidiChangeListener. Approving a file in the ffmpeg chooser also stores it in the app's
 * configuration. setOptions swaps in another object and refreshes every control, and the
 * constructor uses it to show the initial values.
 */
package talnerix.MIDIPlayer.app.converter;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.FileInputPanel;

public class InputOptionsPanel extends ConverterOptionsPanel {

	private final FileInputPanel ffmpegFileInput;
	private final FileInputPanel midiFileInput;
	private final FileInputPanel audioFileInput;
	private final JCheckBox audioCheckbox;

	private InputOptions options;
	/**
	 * May be null. MIDI changes made before it is set are not forwarded.
	 */
	private Consumer<File> onMidiChange;

	public InputOptionsPanel(MIDIPlayerApp app, InputOptions initialOptions) {
		this.options = initialOptions;

		JPanel ffmpegPanel = new JPanel();
		ffmpegPanel.setLayout(new BoxLayout(ffmpegPanel, BoxLayout.Y_AXIS));
		JFileChooser ffmpegChooser = AppUtils.createSingleFileChooser(null);
		ffmpegChooser.addActionListener(e -> {
			// Only an approved selection updates the config; cancelling leaves it as it was.
			if (!JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()))
				return;
			app.getConfig().files.ffmpeg = ffmpegChooser.getSelectedFile();
		});
		this.ffmpegFileInput = new FileInputPanel(app.lang, ffmpegChooser,
				true, file -> {
					options.ffmpeg = file;
				});
		// Alignment 1 lines up the right edges of the file input and the download link; the audio
		// column uses 0 to line up left edges.
		ffmpegPanel.add(AppUtils.setAlignmentX(ffmpegFileInput, 1));
		ffmpegPanel.add(AppUtils.setAlignmentX(
				AppUtils.styleAsLink(
						AppUI.caption(
								app.lang.get("renderToVideo.input.ffmpegDownloadPage")),
						"https://www.ffmpeg.org/download.html#get-packages"),
				1));
		addOption(app.lang.get("renderToVideo.input.ffmpeg"), ffmpegPanel);

		this.midiFileInput = new FileInputPanel(app.lang, app.fcOpenMIDI, true,
				file -> {
					options.midi = file;
					if (onMidiChange != null)
						onMidiChange.accept(file);
				});
		addOption(app.lang.get("renderToVideo.input.midi"), midiFileInput);

		this.audioCheckbox = new JCheckBox(
				app.lang.get("renderToVideo.input.audio.enabled"));
		audioCheckbox.addActionListener(
				e -> setAudioEnabled(audioCheckbox.isSelected()));
		JFileChooser audioChooser = AppUtils.createSingleFileChooser(
				AppUtils.createFileNameExtensionFilter(app.lang,
						"fileChooser.type.audio", "wav", "mp3", "ogg"));
		this.audioFileInput = new FileInputPanel(app.lang, audioChooser, false,
				file -> options.audio = file);
		JPanel audioPanel = new JPanel();
		audioPanel.setLayout(new BoxLayout(audioPanel, BoxLayout.Y_AXIS));
		audioPanel.add(AppUtils.setAlignmentX(audioCheckbox, 0));
		audioPanel.add(AppUtils.setAlignmentX(audioFileInput, 0));
		addOption(app.lang.get("renderToVideo.input.audio"), audioPanel);

		// Fills the inputs and sets the audio input's enabled state from includeAudio; until this
		// call they show nothing.
		setOptions(initialOptions);
	}

	public InputOptions getOptions() {
		return options;
	}

	public void setOptions(InputOptions newOptions) {
		// Swapped before the controls are refreshed, so any callbacks they fire write into the new
		// object.
		options = newOptions;
		ffmpegFileInput.setFile(newOptions.ffmpeg);
		midiFileInput.setFile(newOptions.midi);
		audioFileInput.setFile(newOptions.audio);
		audioCheckbox.setSelected(newOptions.includeAudio);
		// With audio excluded, the audio input is disabled but options.audio keeps its file.
		audioFileInput.setEnabled(newOptions.includeAudio);
	}

	public void setMidiChangeListener(Consumer<File> onMidiChange) {
		this.onMidiChange = onMidiChange;
	}

	private void setAudioEnabled(boolean enabled) {
		// Only enablement changes; options.audio is kept, so ticking the box again brings back the
		// earlier choice.
		options.includeAudio = enabled;
		audioFileInput.setEnabled(enabled);
	}
}
