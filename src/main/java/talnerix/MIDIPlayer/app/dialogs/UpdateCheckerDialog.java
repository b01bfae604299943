/*
 * Modal, fixed-size dialog that shows the state of an update check: an icon and title beside the
 * current version, then the configured branch and a message line, with buttons to open the website
 * or close. The constructor only lays the dialog out and packs it. The caller shows it and
 * switches states with the display methods, which return the dialog for chaining. displayChecking
 * blocks closing and disables both buttons until one of the result methods is called.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.UpdateChecker;

public class UpdateCheckerDialog extends JDialog {
	
	
	private static final String DEV_BRANCH = "development";
	
	
	private final MIDIPlayerApp app;
	
	private final JLabel icon;
	private final JLabel titleLabel, messageLabel;
	private final JButton[] buttons;
	
	
	public UpdateCheckerDialog (MIDIPlayerApp app) {
		super(app, "Update Check", true);
		this.app = app;
		
		AppUtils.installEscClose(this);
		setResizable(false);
		setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		setMinimumSize(new Dimension(450, 0));
		getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		JPanel statusPanel = new JPanel(new GridBagLayout());
		icon = new JLabel();
		// A single space gives these labels a line of height, so pack() reserves their rows before
		// real text arrives.
		titleLabel = AppUI.title(" ");
		JLabel currentVersion = new JLabel(
			app.lang.get("updater.currentVersion", MIDIPlayerApp.VERSION));
		JLabel currentBranch = new JLabel(
			app.lang.get("updater.currentBranch", app.getConfig().updateChecker.branch));
		messageLabel = new JLabel(" ");
		
		// The icon takes column 0 across two rows with a 5-pixel gap on its right. The title and
		// version stack in column 1, which takes all the extra width.
		GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets.set(0, 0, 0, 5);
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 0;
		statusPanel.add(icon, gbc);
		gbc.insets.right = 0;
		gbc.gridx = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		statusPanel.add(titleLabel, gbc);
		gbc.insets.top = 0;
		gbc.gridy = 1;
		statusPanel.add(currentVersion, gbc);
		
		statusPanel.setAlignmentX(LEFT_ALIGNMENT);
		
		add(statusPanel);
		add(Box.createVerticalStrut(10));
		add(currentBranch);
		add(messageLabel);
		
		JButton btnOpenWebsite = new JButton(app.lang.get("updater.openWebsite"));
		JButton btnClose = new JButton(app.lang.get("close"));
		
		btnOpenWebsite.addActionListener(e -> {
			dispose();
			AppUtils.openUrl("https://midi-player.example/");
		});
		
		btnClose.addActionListener(e -> dispose());
		
		add(Box.createVerticalStrut(10));
		JPanel p = AppUtils.createButtonsPanel(btnOpenWebsite, btnClose);
		p.setAlignmentX(LEFT_ALIGNMENT);
		add(p);
		
		// Sized after every component is added; the minimum size keeps it at least 450 pixels
		// wide.
		pack();
		setLocationRelativeTo(app);
		
		// setBlocking iterates this array, which is only complete once the constructor has
		// returned.
		buttons = new JButton[] { btnOpenWebsite, btnClose };
	}
	
	
	public UpdateCheckerDialog displayChecking () {
		setBlocking(true);
		
		titleLabel.setText(app.lang.get("updater.checking"));
		messageLabel.setText(" ");
		setIcon("pending");
		
		return this;
	}
	
	public UpdateCheckerDialog displayVersionFound (UpdateChecker.Version version) {
		setBlocking(false);
		
		titleLabel.setText(app.lang.get("updater.versionFound", version.name));
		messageLabel.setText(app.lang.get("updater.message.download"));
		setIcon("update");
		
		return this;
	}
	
	public UpdateCheckerDialog displayVersionNotFound () {
		setBlocking(false);
		
		titleLabel.setText(app.lang.get("updater.versionNotFound"));
		// Only the development branch gets the up-to-date message; any other branch gets a note
		// naming the development branch.
		if (DEV_BRANCH.equals(app.getConfig().updateChecker.branch)) {
			messageLabel.setText(app.lang.get("updater.message.upToDate"));
		} else {
			messageLabel.setText(app.lang.get("updater.message.branchIsNotDev", DEV_BRANCH));
		}
		setIcon("check");
		
		return this;
	}
	
	public UpdateCheckerDialog displayFailed () {
		setBlocking(false);
		
		titleLabel.setText(app.lang.get("updater.checkFailed"));
		messageLabel.setText(app.lang.get("updater.message.tryAgain"));
		setIcon("error");
		
		return this;
	}
	
	
	/**
	 * While blocking, the window's close control does nothing and both buttons are disabled, so
	 * the dialog stays up until a result state is shown.
	 */
	private void setBlocking (boolean blocking) {
		setDefaultCloseOperation(blocking? DO_NOTHING_ON_CLOSE : DISPOSE_ON_CLOSE);
		
		for (JButton btn : buttons) {
			btn.setEnabled(!blocking);
		}
	}
	
	
	/**
	 * Loads /assets/ui/<name>.png from the classpath. A missing resource makes requireNonNull
	 * throw, and that exception is swallowed, so the previous icon stays.
	 */
	private void setIcon (String name) {
		try {
			icon.setIcon(new ImageIcon(Objects.requireNonNull(
				MIDIPlayerApp.class.getResource("/assets/ui/" + name + ".png"))));
		} catch (Exception ignored) {}
	}
	
	
}
