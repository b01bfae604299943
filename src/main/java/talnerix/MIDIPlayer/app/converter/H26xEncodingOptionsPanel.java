/*
 * Edits an H26xEncodingOptions object in place. Each control's listener writes straight into the
 * current options, so getOptions returns the live, edited object rather than a copy. The bitrate
 * radio picks which CardLayout card is shown: a kbps spinner for constant bitrate, or a CRF
 * spinner paired with a slider for variable. setBitrateType and setCRF keep the paired controls
 * and the options object in agreement. setOptions swaps in another object and pushes its values
 * into every control.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.components.RadioPanel;
import talnerix.MIDIPlayer.app.converter.H26xEncodingOptions.BitrateType;

public class H26xEncodingOptionsPanel extends ConverterOptionsPanel {
	private static final int MIN_BITRATE = 1;
	private static final int MAX_BITRATE = 100000;

	private static final double MIN_CRF = 0d;
	private static final double MAX_CRF = 51d;

	/**
	 * Replaced by setOptions. Listeners read this field on every event, so they always write into
	 * the object currently shown.
	 */
	private H26xEncodingOptions options;

	private final JComboBox<String> presetCombo;
	private final RadioPanel<H26xEncodingOptions.BitrateType> bitrateTypeRadio;
	private final JPanel bitrateContainer;
	private final CardLayout bitrateCard;
	private final JSpinner bitrateSpinner;
	private final JSpinner crfSpinner;
	private final JSlider crfSlider;

	public H26xEncodingOptionsPanel(H26xEncodingOptions initialOptions,
			LanguagePack lang) {
		options = initialOptions;

		addSubheading(lang.get("renderToVideo.encoding"));

		presetCombo = new JComboBox<>(new String[] { "ultrafast", "superfast",
				"veryfast", "faster", "fast", "medium", "slow", "slower",
				"veryslow", "placebo" });
		// This runs before the listener is added, so it doesn't write back. A non-editable
		// JComboBox ignores a value that is not in its list, and options.preset keeps that value
		// until the user picks one.
		presetCombo.setSelectedItem(initialOptions.preset);
		presetCombo.addActionListener(
				e -> options.preset = Objects.toString(presetCombo.getSelectedItem()));
		addOption(lang.get("renderToVideo.encoding.preset"), presetCombo, true);

		bitrateTypeRadio = new RadioPanel<>(this::setBitrateType)
				.addOption(lang.get("renderToVideo.encoding.bitrate.constant"),
						BitrateType.CONSTANT)
				.addOption(lang.get("renderToVideo.encoding.bitrate.variable"),
						BitrateType.VARIABLE)
				.setValue(initialOptions.bitrateType);
		addOption(lang.get("renderToVideo.encoding.bitrate"), bitrateTypeRadio);

		// The value is clamped because SpinnerNumberModel rejects a value outside its bounds; 0
		// kbps is shown as 1. Only the display is clamped, and options.bitrateKbps keeps its
		// original value until the spinner changes.
		SpinnerNumberModel kbpsSpinnerModel = new SpinnerNumberModel(
				Utils.clamp(initialOptions.bitrateKbps, MIN_BITRATE,
						MAX_BITRATE),
				MIN_BITRATE, MAX_BITRATE, 1);
		bitrateSpinner = new JSpinner(kbpsSpinnerModel);
		bitrateSpinner.addChangeListener(e -> options.bitrateKbps = kbpsSpinnerModel
				.getNumber().intValue());
		JPanel bitrateWrapper = new JPanel(new BorderLayout(4, 0));
		bitrateWrapper.add(bitrateSpinner, BorderLayout.WEST);
		bitrateWrapper.add(new JLabel(
				"kbps"), BorderLayout.CENTER);

		SpinnerNumberModel crfSpinnerModel = new SpinnerNumberModel(
				Utils.clamp(initialOptions.bitrateCrf, MIN_CRF, MAX_CRF),
				MIN_CRF, MAX_CRF, .1);
		crfSpinner = new JSpinner(crfSpinnerModel);
		// Spinner and slider update each other through setCRF. The echo stops because each control
		// fires only when its value actually changes: spinner 20.3 sets slider 203, which calls
		// setCRF(20.3), which leaves the spinner unchanged.
		crfSpinner.addChangeListener(
				e -> setCRF(crfSpinnerModel.getNumber().doubleValue()));
		// slider works in tenths of a CRF step
		crfSlider = new JSlider(
				JSlider.HORIZONTAL,
				(int) (MIN_CRF * 10),
				(int) (MAX_CRF * 10),
				(int) Math.round(Utils.clamp(initialOptions.bitrateCrf,
						MIN_CRF, MAX_CRF) * 10)
		);
		// For example, slider value 235 maps to CRF 23.5, and the full range 0–510 covers CRF
		// 0–51.
		crfSlider.addChangeListener(e -> setCRF(crfSlider.getValue() / 10d));
		JPanel crfWrapper = new JPanel(new BorderLayout(4, 0));
		crfWrapper.add(crfSpinner, BorderLayout.WEST);
		crfWrapper.add(crfSlider, BorderLayout.CENTER);

		bitrateCard = new CardLayout();
		bitrateContainer = new JPanel(bitrateCard);
		// The blank label still takes the 150-pixel label column, so the kbps spinner lines up
		// with the CRF row.
		bitrateContainer.add(createOption(" ", bitrateWrapper),
				BitrateType.CONSTANT.name());
		bitrateContainer.add(createOption("CRF", crfWrapper),
				BitrateType.VARIABLE.name());
		addPanel(bitrateContainer, false);
		// Without this call, CardLayout would show the first card added, CONSTANT, whatever the
		// initial type is.
		setBitrateType(initialOptions.bitrateType);
	}

	public H26xEncodingOptions getOptions() {
		return options;
	}

	/**
	 * The field is swapped first so that listeners fired by the control updates below write into
	 * the new object. bitrateKbps must lie in 1–100000 and bitrateCrf in 0–51, because unlike the
	 * constructor these values go to the spinners unclamped.
	 */
	public void setOptions(H26xEncodingOptions newOptions) {
		this.options = newOptions;

		presetCombo.setSelectedItem(options.preset);

		setBitrateType(options.bitrateType);
		bitrateSpinner.setValue(options.bitrateKbps);
		setCRF(options.bitrateCrf);
	}

	private void setBitrateType(BitrateType bitrateType) {
		options.bitrateType = bitrateType;
		// Keeps the radio in step when the type is set from code instead of by a click.
		bitrateTypeRadio.setValue(options.bitrateType);
		bitrateCard.show(bitrateContainer, bitrateType.name());
	}

	private void setCRF(double crf) {
		options.bitrateCrf = crf;
		crfSpinner.setValue(crf);
		// Rounds to the slider's tenths, so 23.47 becomes 235.
		crfSlider.setValue((int) Math.round(crf * 10));
	}
}
