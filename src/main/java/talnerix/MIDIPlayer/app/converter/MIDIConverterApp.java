/*
 * A modal dialog that gathers settings for rendering a MIDI file to a video through an external
 * FFmpeg executable, runs the render on a background thread and shows its progress. Three cards
 * share one CardLayout, named "Options", "Encoder" and "Saving", and buttons switch between them
 * by name. start() checks the input and asks for an output path. A worker thread then loads the
 * sequence, builds the FFmpeg argument list and runs a MIDIConverter, while a Swing timer polls
 * the loader and converter every 16 ms. The converting flag is shared by the worker, the timer,
 * abort and the close handler, and setConverting(false) stops the loader, the converter and the
 * timer.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.Resolution;
import talnerix.MIDIPlayer.app.components.FileChooser;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.app.diagnosis.DiagnosisDialog;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;
import talnerix.MIDIPlayer.midi.MIDISequence;

public class MIDIConverterApp extends JDialog {
	private static final long serialVersionUID = 1L;

	private final MIDIPlayerApp app;

	/**
	 * True from the moment start() commits to a render until setConverting(false). It is read by
	 * the worker thread, the timer, the close handler and abort().
	 */
	private boolean converting;
	/**
	 * Both are written by the worker thread; converter is reset to null in the worker's finally
	 * block, so readers copy it into a local before use.
	 */
	private AbstractMIDILoader loader;
	private MIDIConverter converter;
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardPanel = new JPanel(cardLayout);
	private final OptionPanel options;
	private final AdvancedOptionPanel encoderOptions;
	private final ConvertingPanel convertingPanel;
	/**
	 * Created anew by each start(); it stops itself once converting is false.
	 */
	private javax.swing.Timer timer;
	
	/**
	 * Encoder card holding the pixel format, the bitrate mode and a free-form argument override
	 * that replaces all generated encoder arguments.
	 */
	private class AdvancedOptionPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		final OptionsContainer optionsPanel;

		final JComboBox<String> pixelFormat;
		/**
		 * pixelFormatLastSelected keeps the user's choice while the combo is locked;
		 * pixelFormatLabel is the forced item temporarily added to the combo.
		 */
		String pixelFormatLastSelected;
		String pixelFormatLabel;

		/**
		 * Index 0 adds no rate argument, 1 uses the kbps spinner and 2 uses the CRF slider;
		 * addBitrateArgTo depends on this order.
		 */
		final TypeOption[] bitrateMode;
		final OptionCard bitrateCard;
		final JSpinner bitrate;
		/**
		 * Holds tenths, so 0..510 maps to 0.0..51.0 and the default 200 means 20.0.
		 */
		final JSlider CRF;

		final JTextArea args;
		/**
		 * When true, the worker passes the text area's words to FFmpeg instead of building codec,
		 * preset, pixel format and rate arguments.
		 */
		boolean isOverrideArgsEnabled;

		AdvancedOptionPanel() {
			super(new BorderLayout());
			setBorder(new EmptyBorder(5, 5, 5, 5));
			optionsPanel = new OptionsContainer();
			bitrateCard = new OptionCard();

			pixelFormat = new JComboBox<>(new String[] { "yuv420p", "yuvj420p" });
			optionsPanel.addOption(0,
					app.lang.get("converter.option.encoder.pixelFormat"), pixelFormat);

			JCheckBox cbOverrideArgs = new JCheckBox(app.lang.get("converter.option.overrideArgs"));
			// updateArgs then enables or disables controls on both option cards to match.
			cbOverrideArgs.addActionListener(e -> {
				isOverrideArgsEnabled = cbOverrideArgs.isSelected();
				updateArgs();
			});

			bitrate = new JSpinner(new SpinnerNumberModel(1000, 1, 100000, 1));
			// Example: a slider value of 235 is labelled 23.5 and later sent as "-crf 23.5".
			CRF = new JSlider(JSlider.HORIZONTAL, 0, 510, 200);
			bitrateMode = new TypeOption[] {
					new TypeOption(app.lang.get("converter.option.encoder.bitrate.auto"), null),
					new TypeOption(app.lang.get("converter.option.encoder.bitrate.constant"), null, bitrate,
							new JLabel("kbps")),
					new TypeOption(app.lang.get("converter.option.encoder.bitrate.variable"), "CRF", CRF,
							AppUtils.createSliderLabel(CRF, v -> Utils.dfDecimal.format(v / 10.0))) };
			// Auto is the starting mode; the card shown at the end of the constructor matches it.
			bitrateMode[0].radio.setSelected(true);
			ButtonGroup optionBitrateModeGroup = new ButtonGroup();
			for (int i = 0; i < bitrateMode.length; i++) {
				final int index = i;
				optionBitrateModeGroup.add(bitrateMode[i].radio);
				// Card i was added under key i, so each radio shows the settings row for its own
				// mode.
				bitrateMode[i].radio.addActionListener(e -> bitrateCard.show(index));
				bitrateCard.addOption(i, bitrateMode[i]);
			}
			optionsPanel.addOption(1,
					app.lang.get("converter.option.encoder.bitrate"),
					Arrays.stream(bitrateMode).map(t -> t.radio).toArray(n -> new JRadioButton[n]));
			optionsPanel.addOption(2, bitrateCard);

			// Starts disabled with an example template; only updateArgs enables it, when the
			// override box is ticked.
			args = new JTextArea("-x264opts \"key=value:key=value\"", 3, 40);
			args.setLineWrap(true);
			args.setWrapStyleWord(true);
			args.setEnabled(false);
			JScrollPane argsScroll = new JScrollPane(args, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			optionsPanel.addOption(3, "", cbOverrideArgs);
			optionsPanel.addOption(4, "", argsScroll);

			JPanel panelButtons = new JPanel(new FlowLayout());
			JButton btnBack = new JButton(app.lang.get("converter.back"));
			btnBack.addActionListener(e -> cardLayout.show(cardPanel, "Options"));
			panelButtons.add(btnBack);

			add(optionsPanel.panel);
			add(panelButtons, BorderLayout.SOUTH);

			bitrateCard.show(0);
		}

		/**
		 * Used when mp4 is chosen: removes the forced item, re-enables the combo unless the
		 * override is on, and restores the choice saved by disablePixelFormat.
		 */
		private void enablePixelFormat() {
			if (pixelFormatLabel != null) {
				pixelFormat.removeItem(pixelFormatLabel);
				pixelFormatLabel = null;
			}
			
			pixelFormat.setEnabled(!isOverrideArgsEnabled);

			if (pixelFormatLastSelected != null) {
				pixelFormat.setSelectedItem(pixelFormatLastSelected);
				pixelFormatLastSelected = null;
			}
		}

		/**
		 * The choice is saved only while the combo is enabled, so a second call does not store the
		 * forced label. Example: with yuvj420p chosen, picking mov saves yuvj420p and shows rgb24;
		 * ticking transparent swaps rgb24 for rgba; returning to mp4 removes rgba and reselects
		 * yuvj420p.
		 */
		private void disablePixelFormat(String label) {
			if (pixelFormat.isEnabled()) pixelFormatLastSelected = (String)pixelFormat.getSelectedItem();
			pixelFormat.setEnabled(false);

			if (pixelFormatLabel != null) pixelFormat.removeItem(pixelFormatLabel);
			pixelFormatLabel = label;
			pixelFormat.addItem(pixelFormatLabel);
			pixelFormat.setSelectedItem(pixelFormatLabel);
		}

		/**
		 * Example: constant mode with 2500 in the spinner adds "-b:v", "2500k"; CRF mode at 200
		 * adds "-crf", "20.0"; auto adds nothing.
		 */
		public void addBitrateArgTo(List<String> list) {
			if (bitrateMode[1].radio.isSelected()) {
				list.add("-b:v");
				list.add(bitrate.getValue() + "k");
			} else if (bitrateMode[2].radio.isSelected()) {
				list.add("-crf");
				list.add(Float.toString(CRF.getValue() / 10f));
			}
		}
	}

	/**
	 * Main card: input files, container and codec, resolution, frame rate, credit and preroll.
	 */
	private class OptionPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		final JPanel panel;
		final FileDropPanel fileMIDI;
		final FileDropPanel fileFFmpeg;
		final FileDropPanel fileAudio;

		final OptionsContainer options;
		final OptionCard typeCard;
		final TypeOption[] type;
		final JRadioButton[][] codec;
		final OptionCard typeOptionCard;
		final JCheckBox transparent;
		/**
		 * Index of the chosen container into type and codec; the type radio listeners and the
		 * default setup keep it in step.
		 */
		int codecSelected;
		final JSpinner width;
		final JSpinner height;
		final JSpinner fps;
		final JComboBox<String> preset;
		final JCheckBox credit;
		final JSpinner preroll;

		OptionPanel() {
			super(new BorderLayout());
			setBorder(new EmptyBorder(10, 10, 0, 10));
			GridBagConstraints gbc = AppUtils.createVerticalGrid(null);

			panel = new JPanel(new GridBagLayout());

			JPanel filePanel = new JPanel(new GridLayout(1, 2));
			filePanel.setAlignmentX(LEFT_ALIGNMENT);
			filePanel.setBorder(BorderFactory.createTitledBorder(app.lang.get("converter.files")));
			filePanel.setPreferredSize(new Dimension(350, 100));
			filePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
			fileMIDI = packFileDropPanel(app.lang.get("converter.MIDI"), app.fcOpenMIDI);
			filePanel.add(fileMIDI);

			// The FFmpeg chooser has no extension filter; an approved selection is also stored in
			// the app config, and the initial selection comes from app.findFFmpeg().
			JFileChooser fcFFmpeg = AppUtils.createSingleFileChooser(null);
			fcFFmpeg.addActionListener(e -> {
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
					app.getConfig().files.ffmpeg = fcFFmpeg.getSelectedFile();
				}
			});
			fcFFmpeg.setSelectedFile(app.findFFmpeg());
			fileFFmpeg = packFileDropPanel(app.lang.get("converter.FFmpeg"), fcFFmpeg);
			filePanel.add(fileFFmpeg);

			fileAudio = packFileDropPanel(
					app.lang.get("converter.audio"), AppUtils.createSingleFileChooser(
							AppUtils.createFileNameExtensionFilter(app.lang, "fileChooser.type.audio",
									"wav", "mp3", "ogg")));
			filePanel.add(fileAudio);
			panel.add(filePanel, gbc);
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets.right = 5;
			// negative inset pulls the download link up against the file panel
			gbc.insets.bottom = -11;
			panel.add(AppUtils.fontLabel(
					AppUtils.linkLabel(app.lang.get("converter.FFmpegDownloadPage"),
					"https://www.ffmpeg.org/download.html#get-packages"), Utils.createSansSerif(11)), gbc);
			// The shared constraints are restored here so the option rows added later fill
			// horizontally again.
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;

			options = new OptionsContainer();

			// Rows line up with the type indexes: avi offers png, mov png or qtrle, mp4 libx264 or
			// libx265. Each radio's text is the codec name passed to FFmpeg after -vcodec.
			codec = new JRadioButton[][] { AppUtils.groupRadios("png"), AppUtils.groupRadios("png", "qtrle"), AppUtils.groupRadios("libx264", "libx265") };

			// Each TypeOption's radio text is the container name, which getVideoType returns and
			// start() uses as both the file extension and the type check.
			type = new TypeOption[] {
					new TypeOption("avi", app.lang.get("converter.option.codec"),
							codec[0]),
					new TypeOption("mov", app.lang.get("converter.option.codec"), codec[1]),
					new TypeOption("mp4", app.lang.get("converter.option.codec"), codec[2]) };
			typeCard = new OptionCard();
			transparent = new JCheckBox(app.lang.get("converter.option.transparent"));
			transparent.addActionListener(e -> updateSelectedPixelFormat());
			preset = new JComboBox<>(new String[] { "ultrafast", "superfast", "veryfast", "faster", "fast", "medium",
					"slow", "slower", "veryslow", "placebo" });
			// Index 2 selects "veryfast".
			preset.setSelectedIndex(2);
			typeOptionCard = new OptionCard();
			// Avi and mov show the transparency box, mp4 shows the preset combo.
			typeOptionCard.addOption("transparent", new JLabel(), transparent);
			typeOptionCard.addOption("mp4preset", new JLabel(app.lang.get("converter.option.preset"), JLabel.TRAILING), preset);
			ButtonGroup optionTypeGroup = new ButtonGroup();
			for (int i = 0; i < type.length; i++) {
				final int index = i;
				optionTypeGroup.add(type[i].radio);
				type[i].radio.addActionListener(e -> {
					codecSelected = index;
					typeCard.show(index);
					// Index 2 is mp4; this mapping must match the key choice in the default setup
					// below.
					typeOptionCard.show(index == 2 ? "mp4preset" : "transparent");
					updateSelectedPixelFormat();
				});
				typeCard.addOption(i, type[i]);
				// The first codec of each row starts selected.
				codec[i][0].setSelected(true); // select default
			}
			// setSelected does not fire action listeners, so codecSelected and both cards are set
			// by hand to the mp4 default; updateSelectedPixelFormat cannot run yet because
			// encoderOptions is built after this panel, and the pixel format combo starts enabled,
			// which fits mp4.
			codecSelected = 2;
			type[2].radio.setSelected(true);
			typeCard.show(2);
			typeOptionCard.show("mp4preset");

			options.addOption(0,
					app.lang.get("converter.option.type"),
					Arrays.stream(type).map(t -> t.radio).toArray(n -> new JRadioButton[n]));
			options.addOption(1, typeCard);
			options.addOption(2, typeOptionCard);

			JPanel resolutionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			JButton resolutionBtn = new JButton("←");
			JPopupMenu resolutionSelect = new JPopupMenu();
			for (Resolution res : Resolution.COMMON_RESOLUTIONS) {
				resolutionSelect.add(createResolutionItem(res));
			}
			// The popup opens at the click position on the arrow button.
			resolutionBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					resolutionSelect.show(resolutionBtn, e.getX(), e.getY());
				}
			});
			// Defaults come from the current canvas size; width ranges over 128..16384 and height
			// over 200..16384.
			width = new JSpinner(new SpinnerNumberModel(app.getCanvasWidth(), 128, 16384, 10));
			height = new JSpinner(new SpinnerNumberModel(app.getCanvasHeight(), 200, 16384, 10));
			resolutionPanel.add(width);
			resolutionPanel.add(new JLabel(" x "));
			resolutionPanel.add(height);
			resolutionPanel.add(Box.createHorizontalStrut(5));
			resolutionPanel.add(resolutionBtn);
			options.addOption(3, app.lang.get("converter.option.resolution"),
					resolutionPanel);

			fps = new JSpinner(new SpinnerNumberModel(60, 10, 240, 1));
			options.addOption(4, "FPS", fps);

			credit = new JCheckBox(app.lang.get("converter.option.credit"));
			credit.setSelected(true);
			options.addOption(5, (String)null, credit);

			// Preroll is editable only while the credit is off; the credit starts on, so the
			// spinner starts disabled, yet its value is still passed to the converter.
			preroll = new JSpinner(new SpinnerNumberModel(3000, 0, 10000, 1));
			preroll.setEnabled(false);
			credit.addActionListener(e -> preroll.setEnabled(!credit.isSelected()));
			options.addOption(6,
					app.lang.get("converter.option.preroll"),
					preroll, new JLabel("ms"));

			JButton btnMore = new JButton(app.lang.get("converter.advanced"));
			btnMore.addActionListener(e -> cardLayout.show(cardPanel, "Encoder"));
			JButton btnSave = new JButton(app.lang.get("converter.start"));
			btnSave.addActionListener(e -> start());
			JPanel panelButtons = AppUtils.createButtonsPanel(btnMore, btnSave);

			panel.add(options.panel, gbc);
			gbc.weighty = 1;
			panel.add(Box.createHorizontalGlue(), gbc);
			add(panel);
			add(panelButtons, BorderLayout.SOUTH);
		}

		/**
		 * Choosing an item writes the resolution's width and height into both spinners.
		 */
		private JMenuItem createResolutionItem(Resolution res) {
			JMenuItem item = new JMenuItem(res.toString());
			item.addActionListener(e -> {
				width.setValue(res.width);
				height.setValue(res.height);
			});
			return item;
		}

		/**
		 * mp4 lets the user pick a YUV format; avi and mov lock the combo to rgba when
		 * transparent, otherwise to rgb24.
		 */
		private void updateSelectedPixelFormat() {
			if (type[2].radio.isSelected()) {
				encoderOptions.enablePixelFormat();
			} else {
				encoderOptions.disablePixelFormat(transparent.isSelected() ? "rgba" : "rgb24");
			}
		}
	}

	/**
	 * app must be assigned before the option panels are built, since their constructors read app
	 * through the outer instance.
	 */
	public MIDIConverterApp(MIDIPlayerApp app) {
		super(app, "Render to Video", true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Closing the window during a render only disposes the dialog if the user confirms
		// abort().
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (!converting || abort()) {
					dispose();
				}
			}
		});
		AppUtils.installEscClose(this);
		this.app = app;
		options = new OptionPanel();
		encoderOptions = new AdvancedOptionPanel();
		convertingPanel = new ConvertingPanel();

		cardPanel.add(options, "Options");
		cardPanel.add(encoderOptions, "Encoder");
		cardPanel.add(convertingPanel, "Saving");

		add(cardPanel);
		pack();
		// Keeps the dialog at least 500 pixels wide.
		setSize(Math.max(500, getWidth()), getHeight());
		setResizable(false);
		setLocationRelativeTo(null);
		// The dialog is modal, so this call blocks until it is hidden and the constructor returns
		// only then.
		setVisible(true);
	}

	/**
	 * Checks run in order: odd size for mp4 first, then the MIDI and FFmpeg files, then the save
	 * dialog. Example: 1281 x 720 with mp4 shows a warning and returns.
	 */
	private void start() {
		if (converting) return;
		File midi = options.fileMIDI.getFile(), ffmpeg = options.fileFFmpeg.getFile();
		final String type = getVideoType();
		int width = (Integer)options.width.getValue(),
				height = (Integer)options.height.getValue();
		if ("mp4".equals(type) && (width % 2 != 0 || height % 2 != 0)) {
			JOptionPane.showMessageDialog(this, app.lang.get("converter.oddResolution", type),
					"Invalid Option", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (midi == null || !midi.isFile() || ffmpeg == null || !ffmpeg.isFile()) {
			// Each missing file panel is marked invalid on its own, so both can be flagged at
			// once.
			if (midi == null || !midi.isFile()) options.fileMIDI.setInvalidState();
			if (ffmpeg == null || !ffmpeg.isFile()) options.fileFFmpeg.setInvalidState();
			JOptionPane.showMessageDialog(this, app.lang.get("converter.fileMissing"), "Can't start convert",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		FileChooser fc = new FileChooser(app);
		// The suggested output path is the MIDI path passed through Utils.removeExtension with the
		// container name appended.
		fc.setSelectedFile(new File(Utils.removeExtension(midi.getAbsolutePath()) + "." + type));
		fc.setFileFilter(new FileNameExtensionFilter(type + " file", type));
		fc.setForceExtension(type);
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File video = fc.getSelectedFile();

		// The UI switches to the progress card before the thread starts; setConverting(true)
		// enables Abort and disables Back.
		setConverting(true);
		app.setRenderThreadPriority(false);
		convertingPanel.status.setText(app.lang.get("converter.converting.preparing"));
		convertingPanel.progMIDI.setProgress(0);
		convertingPanel.progRender.setProgress(0);
		cardLayout.show(cardPanel, "Saving");
		boolean credit = options.credit.isSelected();

		Timing.clear();

		// The worker loads the sequence, builds the arguments, runs the converter and reports the
		// result; a load failure resets the state and offers a diagnosis action.
		Thread t = new Thread(() -> {
			loader = app.createLoader(midi);
			MIDISequence seq;
			try {
				app.setProgress(loader);
				seq = loader.load();
			} catch (Exception e) {
				setConverting(false);
				app.setRenderThreadPriority(true);
				new ErrorDialog(app, "error.midiLoad")
					.withErrorReport(e)
					.withAction(app.lang.get("error.action.diagnose"), () -> {
						DiagnosisDialog d = new DiagnosisDialog(app);
						d.start(midi);
						d.setVisible(true);
					})
					.showLater(false);
				return;
			} finally {
				// The app's progress is cleared only if it still points to this loader, checked
				// under the app's lock, so another progress source set meanwhile stays.
				synchronized (app) {
					if (loader == app.getProgress()) {
						app.setProgress(null);
					}
				}
			}

			// If abort ran during loading, the worker stops here without rendering.
			if (!converting) return;
			boolean isMp4 = "mp4".equals(type);
			ArrayList<String> args = new ArrayList<>(4);
			if (encoderOptions.isOverrideArgsEnabled) {
				// Each run of whitespace separates an argument, and quotes are not interpreted but
				// passed as literal characters. None of the codec, preset, pixel format or rate
				// options are added in this mode.
				args.addAll(Arrays.asList(encoderOptions.args.getText().trim().split("\\s+")));
			} else {
				args.add("-vcodec");
				args.add(getVideoCodec());

				if (isMp4) {
					args.add("-preset");
					args.add((String) options.preset.getSelectedItem());
				}
				
				args.add("-pix_fmt");
				args.add((String) encoderOptions.pixelFormat.getSelectedItem());

				encoderOptions.addBitrateArgTo(args);
			}
			// Transparency is never requested for mp4, whatever the hidden checkbox holds.
			converter = new MIDIConverter(app)
					.setTransparent(!isMp4 && options.transparent.isSelected())
					.setSize(width, height)
					.setFps((Integer) options.fps.getValue())
					.setCredit(credit)
					.setPreroll((Integer) options.preroll.getValue())
					.setArgs(args);
			converter.setAudio(options.fileAudio.getFile());
			// Applies the slider's current value to the new converter, since slider changes before
			// this point found no converter to update.
			convertingPanel.updateSpeedLimit();
			int exitcode;
			try {
				exitcode = converter.run(seq, ffmpeg, video);
				// An aborted render returns quietly; the finally block below still resets the
				// state.
				if (!converting) return;
			} catch (Exception e) {
				e.printStackTrace();
				new ErrorDialog(app,
					app.lang.get("error.unexpected"),
					app.lang.get("error.unexpected.desc.convert"))
				.withErrorReport(e).showLater(false);
				return;
			} finally {
				// Runs on every exit from the try, including both returns.
				setConverting(false);
				converter = null;
				app.setRenderThreadPriority(true);
			}

			convertingPanel.status.setText(app.lang.get("converter.converting.done"));
			// Disposes windows owned by this dialog, such as an open big preview, before the
			// result message is shown.
			for (Window w : Window.getWindows()) {
				if (w.getOwner() == this) w.dispose();
			}
			// A nonzero FFmpeg exit code is reported as a warning together with the code.
			if (exitcode == 0) {
				JOptionPane.showMessageDialog(app, 
						app.lang.get("converter.done", video.getPath()) + (credit ? app.lang.get("converter.done.thanks") : ""), "Finished!",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(app, app.lang.get("converter.done.exitcode", video.getPath(), exitcode), "Finished?", JOptionPane.WARNING_MESSAGE);
			}
		}, "UMP Render to Video");
		// The timer runs on the event thread about sixty times a second and only reads worker
		// state.
		timer = new javax.swing.Timer(16, e -> {
			// Read once: the worker sets the field to null when it ends, maybe within this tick.
			final MIDIConverter converter = this.converter;
			if (loader != null) {
				// A null bar value is shown as 0.
				Double v = loader.getBar(0).get();
				convertingPanel.progMIDI.setProgress(v == null ? 0 : v);
				convertingPanel.progMIDI.repaint();
			}

			// The check for progress above 0 keeps the division below finite. Example: 30 000 ms
			// elapsed at 0.25 gives a total of 120 000 ms and a remaining estimate of 90 000 +
			// 1000 = 91 000 ms.
			if (converter != null && converter.getProgress() > 0) {
				double prog = converter.getProgress();
				long now = System.currentTimeMillis();
				long elapsed = now - converter.getTimeStart();
				long total = (long)(elapsed / prog);
				long remaining = total - elapsed + 1000;
				// Frames go to the big preview while it is open, otherwise to the small one.
				if (convertingPanel.imgBig == null) {
					convertingPanel.img.setImage(converter.getImage());
					convertingPanel.img.repaint();
				} else {
					convertingPanel.imgBig.setImage(converter.getImage());
					convertingPanel.imgBig.repaint();
				}

				convertingPanel.progRender.setProgress(prog);
				convertingPanel.progRender.repaint();
				// Speed is shown as a percentage, so a speed of 1.5 appears as 150.
				convertingPanel.status.setText(app.lang.get("converter.converting.rendering",
						Utils.formatDuration(converter.getTime()),
						Utils.dfDecimal.format(converter.getSpeed() * 100),
						Utils.formatDurationShort(remaining, app.lang)));
			}

			if (!converting) {
				timer.stop();
			}
		});
		timer.start();
		// The worker gets maximum priority, after the app's render thread priority was set with
		// false in the steps above.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * Acts only while converting and after the user confirms; returning true lets the close
	 * handler dispose the dialog.
	 */
	private boolean abort() {
		if (converting && AppUtils.showConfirmDialog(this,
				app.lang.get("converter.aborting"), "Save in progress",
				JOptionPane.WARNING_MESSAGE, app.lang.get("converter.abort")) == JOptionPane.OK_OPTION) {
			setConverting(false);
			app.setRenderThreadPriority(true);
			convertingPanel.status.setText(app.lang.get("converter.converting.aborted"));
			return true;
		}
		return false;
	}

	/**
	 * Called from both the event thread and the worker. Turning it off stops the loader, converter
	 * and timer; either way the buttons and preview hints are updated.
	 */
	private void setConverting(boolean converting) {
		this.converting = converting;
		// Read once, as the worker may set the field to null meanwhile.
		final MIDIConverter converter = this.converter;
		if (!converting) {
			if (loader != null) {
				loader.stop();
			}
			if (converter != null) {
				converter.stop();
			}
			if (timer != null) {
				timer.stop();
			}
		}
		convertingPanel.btnAbort.setEnabled(converting);
		convertingPanel.btnBack.setEnabled(!converting);
		// The tooltip and hand cursor appear only during a render, when a double click can open
		// the big preview.
		convertingPanel.img.setToolTipText(converting ? app.lang.get("converter.bigPreview") : null);
		convertingPanel.img.setCursor(converting ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
	}

	/**
	 * Progress card: preview image, status line, load and render bars, speed limit slider and
	 * Abort and Back buttons.
	 */
	private class ConvertingPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		public final ImagePanel img;
		ImagePanel imgBig;
		final JLabel status;
		final HorizontalBar progMIDI, progRender;
		final JSlider speedLimit;
		public final JButton btnAbort, btnBack;

		public ConvertingPanel() {
			super(new BorderLayout());
			setBorder(new EmptyBorder(10, 10, 0, 10));
			img = new ImagePanel(null);
			img.setAlignmentX(LEFT_ALIGNMENT);

			status = new JLabel("");
			status.setAlignmentX(LEFT_ALIGNMENT);
			progMIDI = new HorizontalBar(2, 0);
			progMIDI.setMargin(0, 0, 2, 0);
			progMIDI.setForeground(Utils.GREEN);
			progRender = new HorizontalBar(2, 0);
			progRender.setForeground(Utils.GREEN);
			// Percent values from 1 to 501, where the maximum 501 means unlimited.
			speedLimit = new JSlider(JSlider.HORIZONTAL, 1, 501, 501);
			speedLimit.setAlignmentX(LEFT_ALIGNMENT);
			speedLimit.addChangeListener(e -> updateSpeedLimit());

			JPanel panelStatus = new JPanel();
			panelStatus.setLayout(new BoxLayout(panelStatus, BoxLayout.Y_AXIS));

			btnAbort = new JButton(app.lang.get("converter.abort"));
			btnBack = new JButton(app.lang.get("converter.back"));
			JPanel panelButtons = AppUtils.createButtonsPanel(btnAbort, btnBack);

			add(img);
			panelStatus.add(status);
			panelStatus.add(progMIDI);
			panelStatus.add(progRender);
			panelStatus.add(AppUtils.createSliderLabel(speedLimit,
					v -> v == speedLimit.getMaximum() ? app.lang.get("converter.speedLimit.unlimited")
							: app.lang.get("converter.speedLimit", v)));
			panelStatus.add(speedLimit);
			panelStatus.add(panelButtons);
			add(panelStatus, BorderLayout.SOUTH);

			img.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Opens only on a double click, and only while a converter exists to size the
					// preview.
					// Read once, as the worker may set the field to null meanwhile.
					final MIDIConverter converter = MIDIConverterApp.this.converter;
					if (e.getClickCount() != 2 || converter == null) return;
					JDialog d = new JDialog(MIDIConverterApp.this, "Big Preview", true);
					AppUtils.installEscClose(d);
					// imgBig is set before the modal dialog opens so the timer routes frames to
					// it; setVisible blocks until it closes, then clearing imgBig sends frames
					// back to the small preview.
					imgBig = new ImagePanel(null);
					// The preview is capped at 1280 x 720, so a 1920 x 1080 render opens at 1280 x
					// 720 and a 640 x 480 render keeps its size.
					imgBig.setPreferredSize(new Dimension(
							Math.min(converter.getWidth(), 1280),
							Math.min(converter.getHeight(), 720)));
					d.add(imgBig);
					d.pack();
					d.setLocationRelativeTo(MIDIConverterApp.this);
					d.setVisible(true);
					d.dispose();
					imgBig = null;
				}
			});

			btnAbort.addActionListener(e -> abort());
			btnBack.addActionListener(e -> cardLayout.show(cardPanel, "Options"));
		}

		/**
		 * Called on each slider change and once in start() after the converter is created.
		 * Example: 250 sets 2.5, while the maximum 501 passes 0.
		 */
		void updateSpeedLimit() {
			// Read once, as the worker may set the field to null meanwhile.
			final MIDIConverter converter = MIDIConverterApp.this.converter;
			if (converter != null) {
				int v = speedLimit.getValue();
				converter.setSpeedLimit(v == speedLimit.getMaximum() ? 0 : v / 100.0);
			}
		}
	}

	/**
	 * The lower label shows the chosen file's name or the "unselected" text, and the panel's
	 * callback keeps it current when the file changes.
	 */
	private FileDropPanel packFileDropPanel(String desc, JFileChooser fc) {
		File f = fc.getSelectedFile();
		JLabel labelTitle = new JLabel(desc), labelFile = new JLabel(f == null ? app.lang.get("converter.unselected") : f.getName());
		labelTitle.setHorizontalAlignment(JLabel.CENTER);
		labelFile.setFocusable(false);
		labelFile.setOpaque(false);
		labelFile.setHorizontalAlignment(JLabel.CENTER);
		FileDropPanel p = new FileDropPanel(fc,
				file -> labelFile.setText(file == null ? app.lang.get("converter.unselected") : file.getName()));
		p.setLayout(new BorderLayout());
		p.add(labelTitle, BorderLayout.NORTH);
		p.add(labelFile, BorderLayout.SOUTH);
		return p;
	}

	/**
	 * Returns the selected container's radio text, or null if none is selected; mp4 is selected
	 * from construction on.
	 */
	private String getVideoType() {
		return Arrays.stream(options.type).filter(t -> t.radio.isSelected()).map(t -> t.radio.getText()).findFirst()
				.orElse(null);
	}

	/**
	 * Reads the codec row of the container tracked by codecSelected.
	 */
	private String getVideoCodec() {
		return getSelectedRadioValue(options.codec[options.codecSelected]);
	}
	
	/**
	 * Called when the override box changes: generated-argument controls are disabled while the
	 * override is on and the text area is enabled. The pixel format combo comes back only for mp4.
	 */
	void updateArgs() {
		boolean e = encoderOptions.isOverrideArgsEnabled;
		for (JRadioButton[] c : options.codec) {
			for (JRadioButton r : c) r.setEnabled(!e);
		}
		options.transparent.setEnabled(!e);
		options.preset.setEnabled(!e);
		
		encoderOptions.pixelFormat.setEnabled(options.type[2].radio.isSelected() && !e);
		for (TypeOption option : encoderOptions.bitrateMode) option.radio.setEnabled(!e);
		encoderOptions.CRF.setEnabled(!e);
		
		encoderOptions.args.setEnabled(e);
	}

	/**
	 * Returns the text of the first selected radio, or null when none is selected.
	 */
	private static String getSelectedRadioValue(JRadioButton[] radios) {
		return Arrays.stream(radios).filter(AbstractButton::isSelected).map(AbstractButton::getText).findFirst()
				.orElse(null);
	}
}
