/*
 * Shows an OK/Cancel prompt with a percent slider for playback speed. OK sets the app's speed from
 * the value.
 */
package talnerix.MIDIPlayer.app.dialogs;

import javax.swing.JOptionPane;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.SliderInputPanel;

public class PlaySpeedDialog {
	private final MIDIPlayerApp app;
	private final SliderInputPanel input;
	
	public PlaySpeedDialog(MIDIPlayerApp app) {
		this.app = app;
		input = new SliderInputPanel(app.getSpeed() * 100, 1, 500, .1, 1, 500, 1);
		input.setSuffix("%");
	}
	
	public void show() {
		int result = JOptionPane.showConfirmDialog(app, new Object[] { input.panel, app.lang.get("options.notImmediate") }, "Play Speed", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			// The slider works in percent and the app uses a factor, so 150 becomes 1.5; Cancel
			// leaves the speed unchanged.
			app.setSpeed(input.getValue().floatValue() / 100f);
		}
	}
}
