/*
 * Builds a modal dialog with one community-server entry, a divider, two notes and a Close button,
 * then sizes it and centres it on the main window. The constructor lays out the content.
 * createServerPanel builds each entry's grid of icon, title, info text and Join button, reusing
 * the shared gbc field. The Join button opens the invite link through AppUtils.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.HorizontalBar;

public class DiscordDialog extends JDialog {
	/**
	 * Shared by every createServerPanel call, which resets each field it relies on before adding
	 * components, so several entries would lay out the same way.
	 */
	private final GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
	private final MIDIPlayerApp app;

	public DiscordDialog(MIDIPlayerApp app) {
		super(app, "Discord", true);
		this.app = app;
		gbc.anchor = GridBagConstraints.NORTH;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		AppUtils.installEscClose(this);

		getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		getContentPane().setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(createServerPanel("UMP Users", "umpUsers", "https://discord.gg/example"));

		HorizontalBar divider = HorizontalBar.createDivider();
		divider.setMargin(10, 0, 10, 0);
		panel.add(divider);

		panel.add(new JLabel(app.lang.getHtml("discord.invalidInvite")));
		panel.add(new JLabel(app.lang.getHtml("discord.youngAccounts")));

		add(panel, BorderLayout.CENTER);

		JButton btnClose = new JButton(app.lang.get("close"));

		// Moving focus to Close on every activation lets the keyboard activate it straight away,
		// even after the dialog regains focus.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				btnClose.requestFocusInWindow();
			}
		});

		btnClose.addActionListener(e -> dispose());

		JPanel panelButtons = AppUtils.createButtonsPanel(btnClose);
		add(panelButtons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(app);
	}

	/**
	 * Puts the icon in column 0, row 0, and the title, info text and Join button in column 1, rows
	 * 0 to 2, so the text column takes all extra width.
	 */
	private JPanel createServerPanel(String name, String path, String link) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setAlignmentX(LEFT_ALIGNMENT);
		JLabel icon = new JLabel();
		JLabel label = AppUI.title(name);
		JButton btnJoin = new JButton(app.lang.get("discord.join"));

		try {
			// A missing image resource makes this call throw; the catch logs it and leaves the
			// label with no image instead of aborting the dialog.
			icon.setIcon(new ImageIcon(MIDIPlayerApp.class.getResource("/assets/ui/discord/" + path + ".png")));
		} catch (Exception ex) {
			System.err.println("Could not load discord icon for server " + path + " - " + ex);
		}

		btnJoin.addActionListener(e -> AppUtils.openUrl(link));
		
		// Resets insets, cell position, span, weight, anchor and fill, because gbc keeps whatever
		// values the constructor or an earlier call left in it.
		gbc.insets.set(0, 0, 0, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(icon, gbc);
		
		gbc.insets.right = 0;
		gbc.gridx = 1;
		gbc.weightx = 1;
		panel.add(label, gbc);

		gbc.gridy = 1;
		// The text key is built from path, so "umpUsers" reads "discord.umpUsers.info".
		panel.add(new JLabel(app.lang.getHtml("discord." + path + ".info")), gbc);
		
		gbc.gridy = 2;
		// NONE keeps the Join button at its preferred width instead of stretching it across the
		// column.
		gbc.fill = GridBagConstraints.NONE;
		panel.add(btnJoin, gbc);

		return panel;
	}
}
