/*
 * Edits free-form ffmpeg arguments for a ManualEncodingOptions. Every document change writes the
 * text area into the current options object, and `setOptions` swaps that object and reloads the
 * text.
 */
package talnerix.MIDIPlayer.app.converter;

import javax.swing.JTextArea;
import javax.swing.text.PlainDocument;

import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.components.DocumentInputListener;

public class ManualEncodingOptionsPanel extends ConverterOptionsPanel {

	private ManualEncodingOptions options;

	private final JTextArea ffmpegArgs;

	public ManualEncodingOptionsPanel(ManualEncodingOptions options,
			LanguagePack lang) {
		this.options = options;

		addSubheading(lang.get("renderToVideo.encoding"));

		ffmpegArgs = new JTextArea();
		ffmpegArgs.setRows(4);
		ffmpegArgs.setLineWrap(true);
		// On a PlainDocument, this property turns typed or pasted newlines into spaces, so the
		// arguments stay on one line.
		ffmpegArgs.getDocument().putProperty("filterNewlines",
				Boolean.TRUE);
		DocumentInputListener.addTo(ffmpegArgs.getDocument(), e -> {
			// Reads `this.options` at each event, so after `setOptions` the edits go to the new
			// object.
			this.options.ffmpegArgs = ffmpegArgs.getText();
		});
		addOption(lang.get("renderToVideo.encoding.ffmpegArgs"), ffmpegArgs);

		setOptions(options);
	}

	public ManualEncodingOptions getOptions() {
		return options;
	}

	public void setOptions(ManualEncodingOptions options) {
		this.options = options;

		ffmpegArgs.setText(this.options.ffmpegArgs);
	}

}
