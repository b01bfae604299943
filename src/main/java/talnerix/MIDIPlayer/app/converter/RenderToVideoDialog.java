/*
 * Builds a modal dialog where the user sets input, output, encoding and rendering options for one
 * video render, then starts it. The option objects are created here and handed to their panels,
 * which edit them in place, so startRender reads whatever the panels last wrote. Starting asks for
 * an output file and hides this dialog. It then wraps the options in a one-item VideoRenderBatch,
 * runs that batch on a new thread behind a VideoRenderingDialog, and shows this dialog again once
 * that dialog's setVisible call returns.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.FileChooser;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.app.dialogs.ResourcePacksDialog;

public class RenderToVideoDialog extends JDialog {
	private static final int QUEUE_LIST_WIDTH = 150;

	private final MIDIPlayerApp app;

	private final InputOptionsPanel inputOptionsPanel;
	private final OutputOptionsPanel outputOptionsPanel;
	private final RenderingOptionsPanel renderingOptionsPanel;

	private InputOptions inputOptions;
	private OutputOptions outputOptions;
	private H26xEncodingOptions h26xEncodingOptions;
	private ManualEncodingOptions manualEncodingOptions;
	private RenderingOptions renderingOptions;

	private final H26xEncodingOptionsPanel h26XEncodingOptionsPanel;
	private final NullEncodingOptionsPanel nullEncodingOptionsPanel;
	private final ManualEncodingOptionsPanel manualEncodingOptionsPanel;

	public RenderToVideoDialog(MIDIPlayerApp app) {
		// The true flag makes this dialog modal.
		super(app, "Render to Video", true);
		this.app = app;
		inputOptions = new InputOptions();
		// The ffmpeg and MIDI paths start from the app's saved config; either may still be null,
		// which startRender checks before doing anything else.
		inputOptions.ffmpeg = app.getConfig().files.ffmpeg;
		inputOptions.midi = app.getConfig().files.midi;
		outputOptions = new OutputOptions();
		h26xEncodingOptions = new H26xEncodingOptions();
		manualEncodingOptions = new ManualEncodingOptions();
		renderingOptions = new RenderingOptions();

		AppUtils.installEscClose(this);

		setResizable(false);

		JPanel rootPanel = new JPanel(new BorderLayout());

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
		gbc.anchor = GridBagConstraints.PAGE_START;

		mainPanel.add(
				AppUI.heading(app.lang.get("renderToVideo.input")),
				gbc);
		// From here on, every component added with gbc gets this top gap; only the first heading
		// keeps the default inset.
		gbc.insets.top = 8;

		inputOptionsPanel = new InputOptionsPanel(app, inputOptions);
		inputOptionsPanel.setMidiChangeListener(midi -> {
			// Clearing the chosen output file makes startRender suggest a name derived from the
			// newly picked MIDI rather than the earlier path.
			outputOptions.file = null;
		});
		mainPanel.add(inputOptionsPanel, gbc);

		mainPanel.add(HorizontalBar.createDivider(), gbc);

		mainPanel.add(
				AppUI.heading(app.lang.get("renderToVideo.renderItem")),
				gbc);

		JPanel queueItemPanel = new ResourcePacksDialog.TestPanel();
		queueItemPanel.setLayout(new GridBagLayout());
		queueItemPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));

		outputOptionsPanel = new OutputOptionsPanel(outputOptions, app.lang);
		outputOptionsPanel.setCodecChangeListener(this::showEncodingPanelForCodec);
		// Toggling the override re-runs the panel choice for the current codec, so the manual
		// panel swaps with the codec's own panel.
		outputOptionsPanel.setOverrideEncodingChangeListener(overrideEncoding -> {
			showEncodingPanelForCodec(outputOptions.codec);
		});
		queueItemPanel.add(outputOptionsPanel, gbc);

		queueItemPanel.add(HorizontalBar.createDivider(), gbc);

		queueItemPanel.add(h26XEncodingOptionsPanel = new H26xEncodingOptionsPanel(h26xEncodingOptions, app.lang), gbc);
		queueItemPanel.add(manualEncodingOptionsPanel = new ManualEncodingOptionsPanel(manualEncodingOptions, app.lang), gbc);
		queueItemPanel.add(nullEncodingOptionsPanel = new NullEncodingOptionsPanel(app.lang), gbc);
		// Sets the initial visibility now that all three encoding panels have been added.
		showEncodingPanelForCodec(outputOptions.codec);

		queueItemPanel.add(HorizontalBar.createDivider(), gbc);

		renderingOptionsPanel = new RenderingOptionsPanel(app, renderingOptions);
		queueItemPanel.add(renderingOptionsPanel, gbc);

		JScrollPane queueItemScrollPane = new JScrollPane(queueItemPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		queueItemScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		queueItemScrollPane.setBorder(null);

		// These are set only just before the scroll pane is added, so it alone takes the dialog's
		// spare height.
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;

		mainPanel.add(queueItemScrollPane, gbc);

		rootPanel.add(mainPanel);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

		JButton startButton = new JButton(app.lang.get("renderToVideo.start"));
		startButton.addActionListener(e -> {
			startRender();
		});
		bottomPanel.add(startButton, BorderLayout.EAST);

		rootPanel.add(bottomPanel, BorderLayout.SOUTH);

		add(rootPanel);

		setSize(550, 650);
		setLocationRelativeTo(app);
	}

	/**
	 * With the override on, only the manual panel shows. Otherwise H264 and H265 show the H.26x
	 * panel, PNG and QuickTime show the null panel, and a codec outside these four leaves all
	 * three hidden. The null panel's codec name is updated even while it is hidden.
	 */
	private void showEncodingPanelForCodec(OutputOptions.Codec codec) {
		boolean override = outputOptions.overrideEncodingArgs;
		h26XEncodingOptionsPanel.setVisible(!override
				&& (codec == OutputOptions.Codec.H264 || codec == OutputOptions.Codec.H265));
		nullEncodingOptionsPanel.setVisible(!override
				&& (codec == OutputOptions.Codec.PNG || codec == OutputOptions.Codec.QUICKTIME));
		nullEncodingOptionsPanel.setCurrentCodecName(codec.displayName);
		manualEncodingOptionsPanel.setVisible(override);
	}

	/**
	 * Matches showEncodingPanelForCodec by returning the options object whose panel is visible. It
	 * returns null for PNG, QuickTime or any other codec, so the render item then carries no
	 * encoding options.
	 */
	private IEncodingOptions getEncodingOptions(OutputOptions.Codec codec) {
		if (outputOptions.overrideEncodingArgs) {
			return manualEncodingOptions;
		}
		switch (codec) {
			case H264:
			case H265:
				return h26xEncodingOptions;
			case PNG:
			case QUICKTIME:
				return null;
		}
		return null;
	}

	private void startRender() {
		// A missing MIDI or ffmpeg path stops here with a warning; a missing audio file only asks
		// for confirmation below.
		if (inputOptions.midi == null || inputOptions.ffmpeg == null) {
			JOptionPane.showMessageDialog(
					this,
					app.lang.get("renderToVideo.dialog.inputFileMissing"),
					"Render to Video", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (inputOptions.includeAudio && inputOptions.audio == null) {
			int yn = AppUtils.showConfirmDialog(
					this,
					app.lang.get("renderToVideo.dialog.audioMissing"),
					"Render to Video", JOptionPane.WARNING_MESSAGE,
					app.lang.get("renderToVideo.start"));
			// Only a return of 0 continues to the render without audio.
			if (yn != 0)
				return;
		}

		FileChooser fc = new FileChooser(app);
		fc.setFileFilter(new FileNameExtensionFilter(outputOptions.type.name + " file", outputOptions.type.name));
		fc.setForceExtension(outputOptions.type.name);
		// Reuses the last chosen file, otherwise the MIDI path with the type's extension; for
		// example, song.mid becomes song.mp4 if type.name were mp4.
		fc.setSelectedFile(outputOptions.file != null ? outputOptions.file
				: Utils.changeExtension(inputOptions.midi, outputOptions.type.name));
		int res = fc.showSaveDialog(this);
		if (res != FileChooser.APPROVE_OPTION)
			return;
		outputOptions.file = fc.getSelectedFile();
		// Hidden while rendering and shown again at the end of this method.
		setVisible(false);
		VideoRenderBatch batch = new VideoRenderBatch(app, inputOptions,
				new VideoRenderBatch.RenderItem[] {
						new VideoRenderBatch.RenderItem(
								outputOptions,
								getEncodingOptions(outputOptions.codec),
								renderingOptions)
				});
		VideoRenderingDialog dialog = new VideoRenderingDialog(app, batch);
		Thread thread = new Thread(() -> {
			try {
				batch.run();
			} catch (Exception e) {
				// Reached only when run throws. A nonzero exit code from the batch is reported as
				// a render failure quoting that code, while zero means the failure is reported as
				// an unexpected conversion error.
				int exitCode = batch.getExitCode();
				if (exitCode != 0) {
					new ErrorDialog(app,
							app.lang.get("error.videoRender"),
							app.lang.get("error.videoRender.desc", exitCode))
							.withErrorReport(e)
							.showLater(false);
				} else {
					new ErrorDialog(app,
							app.lang.get("error.unexpected"),
							app.lang.get("error.unexpected.desc.convert"))
							.withErrorReport(e)
							.showLater(false);
				}
			}
		});
		// The thread's start is posted to the Swing event queue rather than called here, so it
		// runs when that queue next dispatches.
		SwingUtilities.invokeLater(thread::start);
		dialog.setVisible(true);
		setVisible(true);
	}
}
