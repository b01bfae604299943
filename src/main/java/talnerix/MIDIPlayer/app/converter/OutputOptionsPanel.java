/*
 * Swing panel editing an OutputOptions through a file type radio, a codec radio and checkboxes for
 * transparency and overriding encoding args. Every change writes straight into the current options
 * object. Choosing a file type hides the codecs that container does not list and moves an
 * unsupported selection to an allowed one. Choosing a codec enables or disables the transparency
 * box, and both the codec and override changes notify optional listeners.
 */
package talnerix.MIDIPlayer.app.converter;

import java.util.function.Consumer;

import javax.swing.JCheckBox;

import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.components.RadioPanel;
import talnerix.MIDIPlayer.app.converter.OutputOptions.Codec;
import talnerix.MIDIPlayer.app.converter.OutputOptions.FileType;

public class OutputOptionsPanel extends ConverterOptionsPanel {

	private OutputOptions options;

	private Consumer<Codec> onCodecChange;
	private Consumer<Boolean> onOverrideEncodingChange;

	private final RadioPanel<FileType> typeRadio;
	private final RadioPanel<Codec> codecRadio;
	private final JCheckBox transparentCheckbox;
	private final JCheckBox overrideCheckbox;

	public OutputOptionsPanel(OutputOptions options, LanguagePack lang) {
		this.options = options;

		addSubheading(lang.get("renderToVideo.output"));

		// file type
		typeRadio = new RadioPanel<OutputOptions.FileType>(this::setFileType);
		for (FileType type : FileType.values()) {
			typeRadio.addOption(type.name, type);
		}
		typeRadio.setValue(options.type);
		addOption(lang.get("renderToVideo.output.fileType"), typeRadio);

		// codec
		codecRadio = new RadioPanel<OutputOptions.Codec>(this::setCodec);
		for (Codec codec : Codec.values()) {
			codecRadio.addOption(codec.displayName, codec);
		}
		codecRadio.setValue(options.codec);
		addOption(lang.get("renderToVideo.output.codec"), codecRadio);

		// transparent
		transparentCheckbox = new JCheckBox(
				lang.get("renderToVideo.output.transparent"));
		transparentCheckbox.addActionListener(
				e -> this.options.transparent = transparentCheckbox.isSelected());
		addOption("", transparentCheckbox, true);

		// override encoding args
		overrideCheckbox = new JCheckBox(
				lang.get("renderToVideo.output.overrideArgs"));
		overrideCheckbox.addActionListener(e -> {
			this.options.overrideEncodingArgs = overrideCheckbox.isSelected();
			if (onOverrideEncodingChange != null)
				onOverrideEncodingChange.accept(this.options.overrideEncodingArgs);
		});
		addOption("", overrideCheckbox, true);

		// Listeners are still null here, so construction fires no callbacks.
		setOptions(options);
	}

	public OutputOptions getOptions() {
		return options;
	}

	public void setOptions(OutputOptions options) {
		this.options = options;

		// Type goes first so codec visibility is settled; `setCodec` then restores the stored
		// codec, including its transparency state.
		setFileType(this.options.type);
		setCodec(this.options.codec);
		overrideCheckbox.setSelected(options.overrideEncodingArgs);
	}

	public void setCodecChangeListener(Consumer<Codec> onCodecChange) {
		this.onCodecChange = onCodecChange;
	}

	public void setOverrideEncodingChangeListener(
			Consumer<Boolean> onOverrideEncodingChange) {
		this.onOverrideEncodingChange = onOverrideEncodingChange;
	}

	/**
	 * Example: switching to AVI while H264 is selected leaves only PNG visible; H264 was checked
	 * and unsupported, so PNG is selected.
	 */
	private void setFileType(FileType type) {
		options.type = type;
		typeRadio.setValue(type);

		// available codecs
		boolean wasUnsupportedCodecChecked = false;
		Codec firstSupportedCodec = null;
		for (Codec codec : Codec.values()) {
			// is supported?
			boolean isSupported = false;
			testSupported: for (Codec c : type.codecs) {
				if (codec == c) {
					isSupported = true;
					break testSupported;
				}
			}
			// "First" follows Codec declaration order, not the order of the type's list.
			if (isSupported && firstSupportedCodec == null) {
				firstSupportedCodec = codec;
			}
			if (!isSupported && codec == codecRadio.getValue()) {
				wasUnsupportedCodecChecked = true;
			}
			codecRadio.setOptionVisible(codec, isSupported);
		}
		// if we unchecked unsupported codec, check supported codec
		if (wasUnsupportedCodecChecked && firstSupportedCodec != null) {
			setCodec(firstSupportedCodec);
		}
	}

	/**
	 * `options.transparent` itself is never cleared, so switching from PNG to H264 disables and
	 * unticks the box, and switching back shows it ticked again.
	 */
	private void setCodec(Codec codec) {
		options.codec = codec;

		codecRadio.setValue(options.codec);
		transparentCheckbox.setEnabled(options.codec.supportsTransparency());
		transparentCheckbox.setSelected(
				options.codec.supportsTransparency() && options.transparent);

		// Fires on every call, including those from `setOptions` and from a file type change.
		if (onCodecChange != null) onCodecChange.accept(codec);
	}

}
