/*
 * Placeholder panel with a centered caption saying encoding options are unavailable for a named
 * codec. The caption stays blank until `setCurrentCodecName` fills it in.
 */
package talnerix.MIDIPlayer.app.converter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.LanguagePack;

public class NullEncodingOptionsPanel extends ConverterOptionsPanel {

	private final LanguagePack lang;
	private final JLabel label;

	public NullEncodingOptionsPanel(LanguagePack lang) {
		this.lang = lang;

		label = AppUI.caption("");

		label.setHorizontalAlignment(JLabel.CENTER);
		addPanel(label, false);

		// An empty border adds 30 px above and below the caption.
		setBorder(BorderFactory.createEmptyBorder(30, 0, 30, 0));
	}

	public void setCurrentCodecName(String codecName) {
		label.setText(lang.get("renderToVideo.encoding.optionsUnavailable", codecName));
	}

}
