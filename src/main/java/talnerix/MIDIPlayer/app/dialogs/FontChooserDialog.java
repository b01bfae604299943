/*
 * Modal dialog for choosing two fonts, one for the render overlay and one for the UI, from a
 * shared FontPanel picker. For each target, Preview loads the label's current font into the
 * picker, Change applies the picker's font, and Restore goes back to the font in the config when
 * the dialog opened. Each change is written to config and applied at once, then the dialog is
 * resized to fit the sample labels.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.FontPanel;
import talnerix.MIDIPlayer.render.RenderUtils;

public class FontChooserDialog extends JDialog {
	private static final long serialVersionUID = 0;
	private final MIDIPlayerApp app;
	/**
	 * Fonts read from the config when the dialog opened; Restore returns to these, and its button
	 * is enabled only while the shown font differs.
	 */
	private String overlayFont;
	private String uiFont;
	private final FontPanel fontPanel;
	private final JLabel overlayLabel;
	private final JLabel uiLabel;
	private final JButton overlayRestore;
	private final JButton uiRestore;
	
	public FontChooserDialog(MIDIPlayerApp app) {
		super(app, "Font", true);
		this.app = app;
		AppUtils.installEscClose(this);
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		fontPanel = new FontPanel(app);
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		overlayLabel = new JLabel();
		uiLabel = new JLabel();
		JButton overlayPreview = new JButton(app.lang.get("option.font.preview"));
		JButton uiPreview = new JButton(app.lang.get("option.font.preview"));
		JButton overlayChange = new JButton(app.lang.get("option.font.change"));
		JButton uiChange = new JButton(app.lang.get("option.font.change"));
		overlayRestore = new JButton(app.lang.get("option.font.restore"));
		uiRestore = new JButton(app.lang.get("option.font.restore"));
		
		// The label text is the font name, so previewing copies the current choice back into the
		// picker.
		overlayPreview.addActionListener(e -> fontPanel.setFontName(overlayLabel.getText()));
		uiPreview.addActionListener(e -> fontPanel.setFontName(uiLabel.getText()));
		overlayChange.addActionListener(e -> setOverlayFont(fontPanel.getFontName()));
		uiChange.addActionListener(e -> setUIFont(fontPanel.getFontName()));
		overlayRestore.setEnabled(false);
		uiRestore.setEnabled(false);
		overlayRestore.addActionListener(e -> setOverlayFont(overlayFont));
		uiRestore.addActionListener(e -> setUIFont(uiFont));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.set(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Rows 0 and 1 use three-column spans so each heading and font sample sits over its own
		// group of three buttons in row 2.
		gbc.gridwidth = 3;
		bottomPanel.add(new JLabel(app.lang.get("option.font.preview.overlay")), gbc);
		gbc.gridx = GridBagConstraints.RELATIVE;
		bottomPanel.add(new JLabel(app.lang.get("option.font.preview.ui")), gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		bottomPanel.add(overlayLabel, gbc);
		gbc.gridx = GridBagConstraints.RELATIVE;
		bottomPanel.add(uiLabel, gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.insets.set(5, 0, 5, 0);
		bottomPanel.add(overlayPreview, gbc);
		gbc.gridx = GridBagConstraints.RELATIVE;
		bottomPanel.add(overlayChange, gbc);
		// The 20-pixel right inset here and left inset on uiPreview separate the overlay and UI
		// button groups.
		gbc.insets.right = 20;
		bottomPanel.add(overlayRestore, gbc);
		gbc.insets.right = 0;
		gbc.insets.left = 20;
		bottomPanel.add(uiPreview, gbc);
		gbc.insets.left = 0;
		bottomPanel.add(uiChange, gbc);
		bottomPanel.add(uiRestore, gbc);
		
		add(fontPanel.panel);
		add(bottomPanel);
		
		// The fields are assigned before the setter runs, since the setter compares against them;
		// this first call therefore leaves Restore disabled.
		setOverlayFont(overlayFont = app.getConfig().render.getFont());
		setUIFont(uiFont = app.getConfig().ui.font);
		
		pack();
		setLocationRelativeTo(app);
	}
	
	private void setOverlayFont(String font) {
		overlayRestore.setEnabled(!overlayFont.equals(font));
		overlayLabel.setText(font);
		overlayLabel.setFont(new Font(font, Font.PLAIN, 22));
		app.getConfig().render.setFont(font);
		// Also updates the static render font name and rebuilds the render fonts, so the overlay
		// shows the new font without a restart.
		RenderUtils.FONT_NAME = font;
		RenderUtils.recreateFonts();
		// The 22-point sample label changes width with each font, so the dialog is repacked to
		// fit.
		pack();
	}
	
	private void setUIFont(String font) {
		uiRestore.setEnabled(!uiFont.equals(font));
		uiLabel.setText(font);
		uiLabel.setFont(new Font(font, Font.PLAIN, 22));
		app.setUIFont(font);
		pack();
	}
}
