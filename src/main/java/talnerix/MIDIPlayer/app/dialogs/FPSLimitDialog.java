/*
 * Shows an OK/Cancel prompt for the frame-rate limit, with an Unlimited box and a slider. Every
 * change is applied to the app at once as a live preview. OK saves the current choice to the
 * render config, and Cancel puts back the limit the app had when show was called.
 */
package talnerix.MIDIPlayer.app.dialogs;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.SliderInputPanel;

public class FPSLimitDialog {
	private final MIDIPlayerApp app;
	private final JCheckBox unlimited;
	private final SliderInputPanel input;
	
	public FPSLimitDialog(MIDIPlayerApp app) {
		this.app = app;
		unlimited = new JCheckBox(app.lang.get("option.fpsLimit.unlimited"));
		unlimited.addActionListener(e -> updateFpsLimit());
		
		input = new SliderInputPanel(10.0, 10.0, 240.0, 1.0);
		input.setSuffix("FPS");
		input.addChangeListener(value -> updateFpsLimit());
	}
	
	/**
	 * A limit of 0 means unlimited; the slider is disabled while Unlimited is checked so its value
	 * cannot apply.
	 */
	private void updateFpsLimit() {
		boolean unlimited = this.unlimited.isSelected();
		app.setFpsLimit(unlimited ? 0 : input.getIntValue());
		input.setEnabled(!unlimited);
	}
	
	public void show() {
		int originalLimit = app.getFpsLimit();
		boolean originalUnlimited = originalLimit <= 0;
		unlimited.setSelected(originalUnlimited);
		// Any limit of 0 or less opens as unlimited, with the slider preset to 100 so unchecking
		// gives a usable value.
		input.setValue(originalUnlimited ? 100 : originalLimit);
		
		int result = JOptionPane.showConfirmDialog(app, new Object[] { unlimited, input.panel, app.lang.get("option.fpsLimit.note") }, "FPS Limit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			// OK only writes the config, since updateFpsLimit has already applied the value to the
			// app.
			app.getConfig().render.setFpsLimit(unlimited.isSelected() ? 0 : input.getIntValue());
		} else {
			app.setFpsLimit(originalLimit);
		}
	}
}
