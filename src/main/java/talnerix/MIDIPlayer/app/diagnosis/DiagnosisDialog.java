/*
 * Runs MIDI diagnoses from a modal dialog that switches between two cards: "Input", where the user
 * ticks optional diagnoses and supplies a file, and "Diagnosis", which shows progress. start
 * builds the diagnosis list, switches cards, starts a Swing timer that refreshes the info panel,
 * and runs everything on a background thread. Whether a run is in progress is always read from
 * Diagnoses.isRunning(); setRunning only swaps which buttons are shown. Closing the dialog asks
 * for confirmation during a run and stops any diagnoses before disposing.
 */
package talnerix.MIDIPlayer.app.diagnosis;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.converter.FileDropPanel;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.app.dialogs.ResourcePacksDialog;
import talnerix.MIDIPlayer.midi.diagnosis.ADiagnosis;
import talnerix.MIDIPlayer.midi.diagnosis.BasicDiagnosis;
import talnerix.MIDIPlayer.midi.diagnosis.BlackMIDIDiagnosis;
import talnerix.MIDIPlayer.midi.diagnosis.Diagnoses;

public class DiagnosisDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Optional diagnoses, indexed in step with cbExtra. Each class needs a public (MIDIPlayerApp,
	 * File) constructor for the reflective call in start, and its simple name forms its label key.
	 */
	private static final List<Class<? extends ADiagnosis>> extras = Arrays.asList(
		BlackMIDIDiagnosis.class
	);

	private final MIDIPlayerApp app;
	private final CardLayout card;

	private final JPanel inputPanel;
	private final JCheckBox[] cbExtra;
	private final JPanel diagnosisPanel;
	private final DiagnosisPanel diagnosisInfoPanel;
	private final JPanel diagnosisButtonsPanel;
	private final JButton diagnosisButtonStop;
	private final JButton diagnosisButtonBack;
	private final JButton diagnosisButtonCopy;
	private Diagnoses diagnoses;
	private Timer timer;

	public DiagnosisDialog(MIDIPlayerApp app) {
		super(app, "Diagnose MIDI", true);
		this.app = app;

		this.card = new CardLayout();
		getContentPane().setLayout(card);
		AppUtils.installEscClose(this);
		
		// INPUT PANEL
		{
			this.inputPanel = new ResourcePacksDialog.TestPanel();
			inputPanel.setLayout(new GridBagLayout());
			inputPanel.setPreferredSize(new Dimension(350, 500));
			inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			GridBagConstraints gbc = AppUtils.createVerticalGrid(null);

			gbc.anchor = GridBagConstraints.PAGE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			inputPanel.add(new JLabel(app.lang.get("diagnosis.additional")), gbc);
			// toArray forces the stream, so peek adds each checkbox to the panel in list order
			// before the fill and weight below are changed.
			this.cbExtra = extras.stream()
				.map(c -> new JCheckBox(app.lang.get("diagnosis."+c.getSimpleName())))
				.peek(cb -> inputPanel.add(cb, gbc))
				.toArray(JCheckBox[]::new);

			gbc.fill = GridBagConstraints.BOTH;
			gbc.weighty = 1.0;
			// The drop area hands the chosen or dropped file straight to start.
			FileDropPanel file = new FileDropPanel(app.fcOpenMIDI, this::start);
			file.setLayout(new BorderLayout());
			file.setBorder(BorderFactory.createDashedBorder(Color.GRAY, 3, 3));
			file.add(AppUtils.centerLabel(new JLabel(app.lang.get("diagnosis.start"))), BorderLayout.CENTER);
			inputPanel.add(file, gbc);

			add(inputPanel, "Input");
		}

		// DIAGNOSIS PANEL
		{
			this.diagnosisPanel = new JPanel(new BorderLayout());
			this.diagnosisInfoPanel = new DiagnosisPanel(app);

			JScrollPane diagnosisScroll = new JScrollPane(diagnosisInfoPanel.panel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			diagnosisScroll.getVerticalScrollBar().setUnitIncrement(16);
			diagnosisScroll.setBorder(null);
			diagnosisPanel.add(diagnosisScroll, BorderLayout.CENTER);

			this.diagnosisButtonStop = new JButton(app.lang.get("diagnosis.stop"));
			diagnosisButtonStop.addActionListener(e -> {
				// Ignored once the run has ended, so a late click cannot stop a finished set or
				// reset the status text.
				if (!isRunning()) return;
				setRunning(false);
				diagnoses.stop();
				timer.stop();
				diagnosisInfoPanel.setStatus(app.lang.get("diagnosis.status.stopped"));
			});

			this.diagnosisButtonBack = new JButton(app.lang.get("diagnosis.back"));
			diagnosisButtonBack.addActionListener(e -> {
				if (isRunning()) return;
				card.show(getContentPane(), "Input");
			});

			this.diagnosisButtonCopy = new JButton(app.lang.get("diagnosis.copy"));
			// Only reachable after a run, because start disables this button and the worker thread
			// re-enables it when runAll returns.
			diagnosisButtonCopy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(diagnoses.createSummaryText(app.lang)), null));

			this.diagnosisButtonsPanel = AppUtils.createButtonsPanel(diagnosisButtonStop, diagnosisButtonBack, diagnosisButtonCopy);

			diagnosisPanel.add(diagnosisButtonsPanel, BorderLayout.SOUTH);

			add(diagnosisPanel, "Diagnosis");
		}

		pack();
		// The packed size, about the input card's 350x500, becomes the floor so neither card can
		// be shrunk below it.
		setMinimumSize(getSize());
		setLocationRelativeTo(app);

		// windowClosing below decides whether the window really closes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// While running, closing goes ahead only if the user confirms; any other answer
				// leaves the dialog open.
				if (isRunning() && AppUtils.showConfirmDialog(DiagnosisDialog.this,
					app.lang.get("diagnosis.stopping"), "Diagnosis in progress", JOptionPane.WARNING_MESSAGE,
					app.lang.get("diagnosis.stop")) != JOptionPane.YES_OPTION
				) return;
				if (diagnoses != null) diagnoses.stop();
				DiagnosisDialog.this.setVisible(false);
				DiagnosisDialog.this.dispose();
			}
		});

		// 1000/60 is 16 ms in integer division, about 62 ticks a second. Once the run ends, the
		// tick that stops the timer still calls update, so the final values get drawn.
		this.timer = new Timer(1000 / 60, e -> {
			if (!isRunning()) timer.stop();
			diagnosisInfoPanel.update();
		});
		timer.setRepeats(true);
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Stops refreshing once the dialog is hidden, including through the dispose path.
		if (!b) timer.stop();
	}

	public void start(File f) {
		// Stops any previous run before its Diagnoses is replaced.
		if (diagnoses != null) diagnoses.stop();
		setRunning(true);

		// This local shadows the field; the field is set only once every selected diagnosis has
		// been constructed.
		var diagnoses = new ArrayList<ADiagnosis>(1);
		diagnoses.add(new BasicDiagnosis(app, f));
		for (int i = 0; i < cbExtra.length; i++) {
			if (!cbExtra[i].isSelected()) continue;
			try {
				diagnoses.add(extras.get(i).getConstructor(MIDIPlayerApp.class, File.class).newInstance(app, f));
			} catch (Exception ex) {
				new ErrorDialog(app, this, app.lang.get("error.unexpected"),
					app.lang.get("error.unexpected.desc.diagnosisInit", app.lang.get("diagnosis."+extras.get(i).getSimpleName())
				)).withErrorReport(ex).pack().setVisible(true);
				// One failed constructor aborts the whole start: nothing runs and the Input card
				// stays shown.
				return;
			}
		}
		this.diagnoses = new Diagnoses(diagnoses.toArray(ADiagnosis[]::new));
		diagnosisInfoPanel.setTitle(f.getName());
		diagnosisInfoPanel.setDiagnoses(this.diagnoses);
		diagnosisButtonCopy.setEnabled(false);
		card.show(getContentPane(), "Diagnosis");

		// The timer starts before the worker thread so the panel refreshes from the first moment.
		timer.start();
		new Thread(() -> {
			// runAll blocks on this thread; the button changes go through invokeLater because
			// Swing components must be touched on the event thread.
			this.diagnoses.runAll();
			SwingUtilities.invokeLater(() -> {
				setRunning(false);
				diagnosisButtonCopy.setEnabled(true);
			});
		}, "UMP MIDI Diagnosis").start();
	}

	/**
	 * Only button visibility; the actual running state lives in Diagnoses.
	 */
	private void setRunning(boolean running) {
		diagnosisButtonStop.setVisible(running);
		diagnosisButtonBack.setVisible(!running);
		diagnosisButtonCopy.setVisible(!running);
	}

	private boolean isRunning() {
		// False before the first start, while diagnoses is still null.
		return (diagnoses != null && diagnoses.isRunning());
	}

}
