/*
 * Modal "About" dialog showing a logo, the app name and version, licence text, OS and Java system
 * properties, third-party links and a close button. The layout is a two-column GridBagLayout: the
 * logo sits in column 0 spanning every row, and all text stacks in column 1. The helpers add with
 * the shared gbc field, so the order of calls sets the vertical order, and any inset changed for
 * one label must be reset afterwards. The static toggle picks which logo dialogs created after it
 * will show.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.AprilFeatures;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class AboutDialog extends JDialog {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Read only in the constructor, so toggling does not change a dialog that is already built.
	 */
	private static boolean showKawaiiLogo = false;
	
	public static void toggleKawaiiLogo() {
		showKawaiiLogo = !showKawaiiLogo;
	}

	private final JPanel contentPanel;
	/**
	 * Shared by every add call below; the helpers change and restore its insets.
	 */
	private final GridBagConstraints gbc = AppUtils.createVerticalGrid(null);

	public AboutDialog(MIDIPlayerApp app) {
		super(app, "About UMP", true);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		AppUtils.installEscClose(this);

		contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setOpaque(false);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets.right = 5;
		gbc.gridwidth = 1;
		// REMAINDER height lets the logo span every row that column 1 will hold.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.0;
		
		contentPanel.add(new JLabel(new ImageIcon(MIDIPlayerApp.class.getResource(showKawaiiLogo ? "/assets/ui/kawaii_logo.png" : "/assets/icons/ump_32x.png"))), gbc);
		
		gbc.insets.right = 32;
		gbc.gridx = 1;
		// RELATIVE: each later component goes directly below the previous one in column 1.
		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		
		// A weight-specific app name is used only when the feature is enabled and the weight is
		// not ULTRALIGHT; all other cases show the plain name.
		if(AprilFeatures.isEnabled() && AprilFeatures.getWeight() != AprilFeatures.Weight.ULTRALIGHT) {
			addText(AppUI.title(app.lang.get("aprilFools.weight.appName", app.lang.get("aprilFools.weight."+AprilFeatures.getWeight().name()))+" "+MIDIPlayerApp.VERSION));
		} else {
			addText(AppUI.title("Ultralight MIDIPlayer "+MIDIPlayerApp.VERSION));
		}
		addText("Licensed under UMP License 2.0");

		if(AprilFeatures.isEnabled()) {
			addText(AppUI.caption("April fools mode active!"));
		}

		addSubheading(app.lang.get("about.systemInfo"));
		addText("OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version"));
		addText("Java: "+System.getProperty("java.version")+" on "+System.getProperty("java.vm.name")+" "+System.getProperty("java.vm.version"));

		addSubheading(app.lang.get("about.thirdParty"));
		addLink("SnakeYAML 1.21 (Apache 2.0)", "https://bitbucket.org/snakeyaml/snakeyaml");
		addLink("FlatLaf 3.2 (modified) (Apache 2.0)", "https://github.com/JFormDesigner/FlatLaf");
		if(showKawaiiLogo) {
			addLink("Kawaii Logo by Sample Artist", "https://artist.example");
		}

		gbc.insets.top = 16;
		addText(AppUtils.fontLabel(new JLabel(app.lang.get("about.catch")), AppUI.getFont(AppUI.LabelFont.BODY.size, Font.BOLD)));
		gbc.insets.top = 0;
		addText("© 2017-2025 Example Maker");

		JButton closeButton = new JButton(AppUtils.getOK());
		closeButton.addActionListener(e -> this.dispose());

		JPanel buttonsPanel = AppUtils.createButtonsPanel(closeButton);
		buttonsPanel.setOpaque(false);

		JPanel rootPanel = new JPanel(new BorderLayout());
		rootPanel.setBackground(Color.white);
		rootPanel.add(contentPanel, BorderLayout.CENTER);
		rootPanel.add(buttonsPanel, BorderLayout.SOUTH);

		add(rootPanel);

		setResizable(false);
		// Packed after all content is added and after resizing is disabled, so the fixed size fits
		// the content.
		pack();
		setLocationRelativeTo(app);
	}

	/**
	 * Adds an 8 px gap above the heading only; the reset keeps the following text lines unspaced.
	 */
	private void addSubheading(String labelText) {
		gbc.insets.top = 8;
		contentPanel.add(AppUI.subheading(labelText), gbc);
		gbc.insets.top = 0;
	}

	private void addText(String text) {
		addText(new JLabel(text));
	}

	private void addText(JLabel label) {
		contentPanel.add(label, gbc);
	}

	/**
	 * Blue label with a hand cursor that opens the URL through AppUtils.openUrl when clicked.
	 */
	private void addLink(String text, String url) {
		JLabel label = new JLabel(text);
		label.setForeground(Utils.BLUE);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AppUtils.openUrl(url);
			}
		});

		addText(label);
	}
}
