/*
 * Builds and refreshes a Swing panel that shows the progress of a run of diagnoses held by a
 * Diagnoses object. setDiagnoses must be called before update, because update reads that object;
 * it rebuilds the panel as title, status, one progress bar per diagnosis, the error and warning
 * areas, then one section of field views per diagnosis. update is meant to be called repeatedly
 * while the run goes on. Each call appends warnings of diagnoses finished since the previous call,
 * recolours the bars, shows the error once the run stops with one, refreshes every field view and
 * estimates the time left. lastRunningIdx and started carry state from one update call to the
 * next.
 */
package talnerix.MIDIPlayer.app.diagnosis;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.app.dialogs.ResourcePacksDialog;
import talnerix.MIDIPlayer.midi.diagnosis.ADiagnosis;
import talnerix.MIDIPlayer.midi.diagnosis.Diagnoses;
import talnerix.MIDIPlayer.midi.diagnosis.DiagnosisException;
import talnerix.MIDIPlayer.midi.diagnosis.DiagnosisField;
import talnerix.MIDIPlayer.midi.diagnosis.DiagnosisMessage;

public class DiagnosisPanel {
	/**
	 * Loaded once when the class loads, from classpath resources, and shared by every panel
	 * instance.
	 */
	private static final ImageIcon iconError = new ImageIcon(MIDIPlayerApp.class.getResource("/assets/ui/diagnosis/error.png"));
	private static final ImageIcon iconWarning = new ImageIcon(MIDIPlayerApp.class.getResource("/assets/ui/diagnosis/warning.png"));

	private final MIDIPlayerApp app;
	/**
	 * The component to embed; setDiagnoses removes and re-adds all of its children.
	 */
	final JPanel panel;
	private final JLabel titleLabel;
	private final JLabel statusLabel;
	private final JPanel errorPanel;
	private final JPanel warningsPanel;

	/**
	 * One bar per diagnosis, keyed by the diagnosis object; filled by setDiagnoses and read by
	 * update.
	 */
	private final HashMap<ADiagnosis, HorizontalBar> progs;
	/**
	 * Holds every field view, additional fields included, so update can refresh each of them.
	 */
	private final HashMap<DiagnosisField, DiagnosisFieldView<?>> fields;

	private Diagnoses diagnoses;
	/**
	 * Index of the diagnosis that was running at the previous update(), or the count once the run
	 * has ended; warnings of diagnoses before it have already been added.
	 */
	private int lastRunningIdx;

	/**
	 * Time in ms at which progress tracking of the running diagnosis began, or -1 while it has not
	 * begun, for example while the diagnosis reports negative progress.
	 */
	private long started;

	public DiagnosisPanel(MIDIPlayerApp app) {
		this.app = app;

		panel = new ResourcePacksDialog.TestPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// A single space rather than an empty string keeps the label one text line high before
		// real text is set.
		this.titleLabel = AppUI.title(" ");
		titleLabel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		this.statusLabel = new JLabel(" ");
		statusLabel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		this.errorPanel = new JPanel();
		errorPanel.setLayout(new GridBagLayout());
		errorPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		this.warningsPanel = new JPanel();
		warningsPanel.setLayout(new BoxLayout(warningsPanel, BoxLayout.Y_AXIS));
		warningsPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);


		this.progs = new HashMap<>();
		this.fields = new HashMap<>();
	}

	void setTitle(String title) {
		titleLabel.setText(title);
	}
	
	void setStatus(String status) {
		statusLabel.setText(status);
	}

	/**
	 * Resets the per-run state and rebuilds the panel in a fixed order; the error and warnings
	 * panels are kept and reused, so they are emptied here as well.
	 */
	void setDiagnoses(Diagnoses diagnoses) {
		this.diagnoses = diagnoses;
		// Starting at 0 makes the first update collect warnings from the first diagnosis on.
		this.lastRunningIdx = 0;
		this.started = -1;

		this.errorPanel.removeAll();
		this.warningsPanel.removeAll();
		panel.removeAll();
		progs.clear();
		fields.clear();

		panel.add(titleLabel);
		panel.add(statusLabel);

		for(int i = 0, count = diagnoses.getDiagnosisCount(); i < count; ++i) {
			HorizontalBar prog = new HorizontalBar(2, 0.0);
			prog.setMargin(2, 0, 0, 0);

			progs.put(diagnoses.getDiagnosis(i), prog);
			panel.add(prog);
		}

		panel.add(errorPanel);
		panel.add(warningsPanel);

		panel.add(Box.createVerticalStrut(10));

		for(int i = 0, count = diagnoses.getDiagnosisCount(); i < count; ++i) {
			ADiagnosis d = diagnoses.getDiagnosis(i);

			// Dividers go between sections only, never before the first one.
			if(i != 0) {
				HorizontalBar separator = HorizontalBar.createDivider();
				separator.setMargin(10, 0, 10, 0);
				panel.add(separator);
			}

			// The heading's language key is "diagnosis." followed by the diagnosis class's simple
			// name.
			JLabel ld = AppUI.subheading(app.lang.get("diagnosis."+d.getClass().getSimpleName()));
			ld.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			panel.add(ld);

			for(DiagnosisField f : d.getFields()) {
				DiagnosisFieldView<?> view = DiagnosisFieldView.create(app, d, f);
				JComponent c = view.getComponent();

				fields.put(f, view);
				panel.add(c);

				// Additional views are created, initialised and added directly after their parent,
				// and before the parent's init() call, so the parent's additionalViews list is
				// complete when it initialises.
				for(DiagnosisField af : f.additionalFields) {
					final DiagnosisFieldView<?> aview = DiagnosisFieldView.create(app, d, af);
					view.additionalViews.add(aview);

					aview.init();
					JComponent ac = aview.getComponent();
					fields.put(af, aview);
					panel.add(ac);
				}

				view.init();
			}
		}
	}

	/**
	 * Appends one row per warning to warningsPanel; the rows accumulate until setDiagnoses clears
	 * them.
	 */
	private void addWarnings(List<DiagnosisMessage> warnings) {
		GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
		gbc.anchor = GridBagConstraints.NORTH;

		for(DiagnosisMessage w : warnings) {
			JPanel p = new JPanel(new GridBagLayout());

			JLabel icon = new JLabel(iconWarning);
			JLabel title = AppUI.heading(app.lang.get(w.name));
			// The description is HTML-escaped and wrapped in html tags, so the label wraps long
			// text while special characters still show literally.
			JLabel desc = AppUI.muted(AppUI.caption("<html>"+Utils.escapeHtmlSimple(app.lang.get(w.name+".desc", w.descFormat))+"</html>"));

			// The icon spans both rows of column 0 with no horizontal weight, so the title and
			// description in column 1 take the spare width; these settings are reset for each row
			// because the shared constraints were changed at the end of the previous one.
			gbc.insets.set(5, 0, 5, 0);
			gbc.gridwidth = 1;
			gbc.gridheight = 2;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.0;
			p.add(icon, gbc);

			gbc.insets.set(5, 2, 0, 0);
			gbc.gridheight = 1;
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			p.add(title, gbc);

			// The description sits directly under the title, with no top gap.
			gbc.insets.top = 0;
			gbc.gridy = 1;
			p.add(desc, gbc);

			warningsPanel.add(p);
		}

		panel.revalidate();
	}

	/**
	 * Refills errorPanel for a finished run that has an error. A DiagnosisException supplies its own
	 * language key and formatted text; any other exception gets the generic diagnosis.error texts.
	 */
	private void setError(final Exception ex) {
		JLabel icon = new JLabel(iconError);
		JLabel title = AppUI.heading("");
		JLabel desc = AppUI.muted(AppUI.caption(""));

		if(ex instanceof DiagnosisException) {
			DiagnosisException dex = (DiagnosisException) ex;

			title.setText(app.lang.get(dex.getMessage()));
			desc.setText("<html>"+Utils.escapeHtmlSimple(dex.getFormattedMessage(app.lang))+"</html>");
		} else {
			title.setText(app.lang.get("diagnosis.error"));
			desc.setText("<html>"+Utils.escapeHtmlSimple(app.lang.get("diagnosis.error.desc"))+"</html>");
		}

		GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
		gbc.anchor = GridBagConstraints.NORTH;

		// Clearing first lets repeated calls replace the error rather than stack it; update calls
		// this on every call once the run has stopped with an error.
		errorPanel.removeAll();
		gbc.insets.set(5, 0, 5, 0);
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		errorPanel.add(icon, gbc);

		gbc.insets.set(5, 2, 0, 0);
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		errorPanel.add(title, gbc);

		gbc.insets.top = 0;
		gbc.gridy = 1;
		errorPanel.add(desc, gbc);
		
		// Old listeners are removed so that one click opens one dialog, not one per earlier call.
		for(MouseListener listener : errorPanel.getMouseListeners()) {
			errorPanel.removeMouseListener(listener);
		}
		errorPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The diagnosis named in the dialog is the one reported as running at click time.
				new ErrorDialog(app, app.lang.get("error.diagnosis"), app.lang.get("error.diagnosis.desc", app.lang.get("diagnosis."+diagnoses.getDiagnosisRunning().getClass().getSimpleName())))
					.withErrorReport(ex)
					.pack()
					.setVisible(true);
			}
		});

		panel.revalidate();
	}

	void update() {
		boolean isRunning = diagnoses.isRunning();
		int runningIdx = diagnoses.getDiagnosisRunningIdx();

		double[] prog = new double[diagnoses.getDiagnosisCount()];

		// collect warnings of diagnoses finished since the last update
		for(int i = lastRunningIdx, end = isRunning ? runningIdx : diagnoses.getDiagnosisCount(); i < end; ++i) {
			ADiagnosis d = diagnoses.getDiagnosis(i);
			addWarnings(d.getWarnings());
		}

		// Read once so the bar colours and the error panel agree within one call.
		final DiagnosisException ex = diagnoses.getError();

		for(int i = 0, count = diagnoses.getDiagnosisCount(); i < count; ++i) {
			ADiagnosis d = diagnoses.getDiagnosis(i);

			HorizontalBar p = progs.get(d);
			prog[i] = d.getProgress();
			// Bars before the running index are full, the running one shows its own progress, and
			// later ones are empty; running index 1 gives [1, p1, 0, ...].
			p.setProgress(i == runningIdx ? prog[i] : i < runningIdx ? 1 : 0);

			if(isRunning) {
				p.setForeground(i < runningIdx ? Utils.GREEN : Utils.BLUE);
			} else {
				// After the run, every bar is green, except the bar at the running index, which is
				// red when there is an error.
				p.setForeground((i == runningIdx && ex != null) ? Utils.RED : Utils.GREEN);
			}

			p.repaint();
		}

		if(!isRunning && ex != null) {
			setError(ex);
		}

		fields.forEach((f, v) -> {
			v.update();
			if(v.shouldRepaint()) {
				v.getComponent().repaint();
			}
		});

		// On the same diagnosis as the previous call, the clock starts the first time progress is
		// non-negative; on a new diagnosis it restarts now, or goes back to -1 if that diagnosis
		// reports negative progress.
		if(isRunning) {
			if(runningIdx == lastRunningIdx) {
				if(started == -1 && prog[runningIdx] >= 0) {
					started = System.currentTimeMillis();
				}
			} else {
				started = prog[runningIdx] < 0 ? -1 : System.currentTimeMillis();
			}

			if(started == -1) {
				statusLabel.setText(app.lang.get("diagnosis.status.preparing", app.lang.get("diagnosis."+diagnoses.getDiagnosisRunning().getClass().getSimpleName())));
			} else {
				long elapsed = System.currentTimeMillis() - started;
				// Total time is extrapolated from the fraction done: 10000 ms elapsed at 0.25
				// gives a total of 40000 and a remaining time of 40000 - 10000 + 1000 = 31000 ms.
				double total = elapsed / prog[runningIdx];
				long remaining = (long)(total - elapsed + 1000);

				statusLabel.setText(app.lang.get("diagnosis.status.progress", app.lang.get("diagnosis."+diagnoses.getDiagnosisRunning().getClass().getSimpleName()), Utils.formatDurationShort(remaining, app.lang)));
			}
		} else {
			// Playable when there is no error; not playable when the run failed at the first
			// diagnosis; otherwise the generic error status.
			statusLabel.setText(app.lang.get(diagnoses.getError() == null ? "diagnosis.status.playable" : (diagnoses.getDiagnosisRunningIdx() == 0 ? "diagnosis.status.notPlayable" : "diagnosis.status.error")));
		}

		// Stored so that the next call collects only the warnings of diagnoses that finished after
		// this one.
		this.lastRunningIdx = isRunning ? runningIdx : diagnoses.getDiagnosisCount();
	}
}
