/*
 * Builds an error dialog step by step: a constructor lays out an icon, title and body, and
 * optional with... calls add a collapsible report, rename the default button or add more buttons.
 * Each with... call returns the same instance, so the calls can be chained. pack positions the
 * dialog and showLater displays it on the Swing thread. Every button closes and disposes the
 * dialog, and an extra action's Runnable runs after the dialog is closed.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.FileChooser;

public class ErrorDialog {
	private final MIDIPlayerApp app;
	private final String title;
	private final String body;
	/**
	 * Shared layout state: withErrorReport adds its rows using the column, fill and weights that
	 * addLabels left here, so addLabels must run first, which the constructor ensures.
	 */
	private final GridBagConstraints gbc;
	private final JDialog dialog;
	private final JPanel panel;
	private final JPanel reportArea;
	private final JPanel buttons;
	private final JButton btnContinue;
	
	public ErrorDialog(MIDIPlayerApp app, String langPath) {
		this(app, app, langPath);
	}
	
	public ErrorDialog(MIDIPlayerApp app, Window dialogOwner, String langPath) {
		// Looks up title and body from the language pack, so "error.x" reads its body from
		// "error.x.desc".
		this(app, dialogOwner, app.lang.get(langPath), app.lang.get(langPath + ".desc"));
	}
	
	public ErrorDialog(MIDIPlayerApp app, String title, String body) {
		this(app, app, title, body);
	}
	
	public ErrorDialog(MIDIPlayerApp app, Window dialogOwner, String title, String body) {
		this.app = app;
		this.title = title;
		this.body = body;
		gbc = AppUtils.createVerticalGrid(null);
		gbc.anchor = GridBagConstraints.NORTH;
		
		// Default modality blocks input to the other windows of the application, and
		// setVisible(true) does not return until the dialog is closed.
		dialog = new JDialog(dialogOwner, "Oops", JDialog.DEFAULT_MODALITY_TYPE);
		panel = new JPanel(new GridBagLayout());
		reportArea = new JPanel(new BorderLayout());
		btnContinue = createContinueButton();
		buttons = AppUtils.createButtonsPanel(btnContinue);
		
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		buttons.add(btnContinue);
		addLabels(title, body);
		
		dialog.setResizable(false);
		// The size is fixed here and the dialog cannot be resized; pack() below does not recompute
		// it.
		dialog.setSize(500, 300);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.add(panel, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		
		AppUtils.installEscClose(dialog);
	}
	
	/**
	 * The icon spans rows 0 to 4 of column 0. Column 1 holds the title in row 0 and the body in
	 * row 1. The report area in row 3 takes all extra height. Rows 2 and 4 are left for
	 * withErrorReport's link and caption.
	 */
	private void addLabels(String title, String body) {
		JLabel icon = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
		JLabel titleLabel = AppUI.title(title);
		JLabel bodyLabel = new JLabel(Utils.createSanitizedHtml(body));
		
		gbc.insets.set(0, 0, 0, 5);
		gbc.gridwidth = 1;
		gbc.gridheight = 5;
		gbc.weightx = 0;
		panel.add(icon, gbc);
		
		gbc.insets.right = 0;
		gbc.gridx = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		panel.add(titleLabel, gbc);
		
		gbc.insets.bottom = 4;
		gbc.gridy = 1;
		panel.add(bodyLabel, gbc);
		
		gbc.insets.bottom = 0;
		gbc.gridy = 3;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(reportArea, gbc);
		
		// Reset so later rows from withErrorReport do not also claim spare height.
		gbc.weighty = 0;
	}
	
	private JButton createContinueButton() {
		JButton btn = new JButton(app.lang.get("continue"));
		btn.addActionListener(e -> {
			dialog.setVisible(false);
			dialog.dispose();
		});
		
		return btn;
	}
	
	/**
	 * Renders the throwable's full stack trace into a text report framed by header lines, holding
	 * the title, body, trace and the app's debug info. It then hands the report to the String
	 * overload.
	 */
	public ErrorDialog withErrorReport(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		// Each tab becomes two spaces, so trace indentation stays narrow in the text area.
		String stacktrace = sw.toString().replaceAll("\t", "  ");
		
		return withErrorReport(new StringBuilder()
				.append("                 --- UMP ERROR REPORT ---").append('\n')
				.append(title).append('\n')
				.append(body).append('\n')
				.append('\n')
				.append(">> STACK TRACE").append('\n')
				.append(stacktrace).append('\n')
				.append(">> DEBUG INFORMATION").append('\n')
				.append(app.createDebugInfo()).append('\n')
				.append("               --- END UMP ERROR REPORT ---").append('\n')
				.toString());
	}
	
	public ErrorDialog withErrorReport(String details) {
		JPanel reportPanel = new JPanel(new GridBagLayout());
		// The report stays hidden until the link is clicked; clicking hides the link and shows the
		// report, and revalidate relayouts the panel so the report can fill row 3.
		reportPanel.setVisible(false);
		
		JTextArea report = new JTextArea(details);
		JScrollPane reportScroll = new JScrollPane(report, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		JLabel showReport = new JLabel(app.lang.get("error.showReport"));
		showReport.setFont(AppUI.getFont(AppUI.LabelFont.CAPTION.size, Font.BOLD));
		showReport.setForeground(Utils.BLUE);
		showReport.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		showReport.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showReport.setVisible(false);
				reportPanel.setVisible(true);
				panel.revalidate();
			}
		});
		
		JButton saveReportButton = new JButton(app.lang.get("error.report.save"));
		saveReportButton.addActionListener(e -> {
			FileChooser fc = new FileChooser(app);
			// Suggests a file in the working directory named after today's date in year_month_day
			// form, for example error_report_<year>_<month>_<day>.txt.
			fc.setSelectedFile(new File("error_report_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt").getAbsoluteFile());
			
			if (fc.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION)
				return;
			
			// If the user cancels or the write fails, the button stays enabled so saving can be
			// retried; only a successful save disables it and changes its label.
			if (!saveErrorReport(details, fc.getSelectedFile()))
				return;
			
			saveReportButton.setEnabled(false);
			saveReportButton.setText(app.lang.get("error.report.saved"));
		});
		
		GridBagConstraints gbcReport = AppUtils.createVerticalGrid(null);
		gbcReport.fill = GridBagConstraints.BOTH;
		gbcReport.weighty = 1;
		reportPanel.add(reportScroll, gbcReport);
		
		gbcReport.fill = GridBagConstraints.NONE;
		gbcReport.anchor = GridBagConstraints.LINE_START;
		gbcReport.insets.top = 5;
		gbcReport.weighty = 0;
		reportPanel.add(saveReportButton, gbcReport);
		
		gbcReport.fill = GridBagConstraints.BOTH;
		gbcReport.insets.top = 0;
		reportArea.add(reportPanel);
		
		// Reuses gbc as addLabels left it: column 1, BOTH fill, no vertical weight.
		gbc.gridy = 2;
		panel.add(showReport, gbc);
		
		gbc.gridy = 4;
		panel.add(AppUI.caption(app.lang.getHtml("error.report")), gbc);
		
		return this;
	}
	
	private boolean saveErrorReport(String report, File file) {
		try {
			// Writes the report as UTF-8, creating the file or replacing its contents. Any
			// IOException shows an error box and returns false.
			Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(dialog, app.lang.get("error.report.saveFailed"), "", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Changes the default action name and returns itself.
	 * 
	 * @param btnName the new name
	 * @return this instance
	 */
	public ErrorDialog withDefaultActionName(String btnName) {
		this.btnContinue.setText(btnName);
		return this;
	}
	
	/**
	 * Adds a new action and returns itself.
	 * 
	 * @param name the button name
	 * @param action function to run when the button is clicked
	 * @return this instance
	 */
	public ErrorDialog withAction(String name, Runnable action) {
		JButton b = new JButton(name);
		// Closes the dialog before running the action, so the action runs with the error dialog
		// already gone.
		b.addActionListener(e -> {
			dialog.setVisible(false);
			dialog.dispose();
			action.run();
		});
		
		buttons.add(b);
		return this;
	}
	
	/**
	 * Finishes the dialog.
	 * @return the finished dialog
	 */
	public JDialog pack() {
		// Only centres the dialog on the main window and returns it; the size stays the one set in
		// the constructor.
		dialog.setLocationRelativeTo(app);
		return dialog;
	}
	
	/**
	 * Shows the completed dialog later on the UI thread.
	 * 
	 * @param wait whether to wait until the dialog is closed
	 */
	public void showLater(boolean wait) {
		// With wait true, invokeAndWait blocks until the modal dialog is closed, so it must not be
		// called on the event dispatch thread, where invokeAndWait throws. An exception thrown
		// while showing is printed by its cause, and an interrupt is ignored. With wait false it
		// returns at once.
		if (wait) {
			try {
				SwingUtilities.invokeAndWait(() -> pack().setVisible(true));
			} catch (InterruptedException e1) {} catch (InvocationTargetException ex) {
				System.err.println("Exception thrown from showErrorDialog - " + ex.getCause());
			}
		} else {
			SwingUtilities.invokeLater(() -> pack().setVisible(true));
		}
	}
}
