/*
 * Modal dialog that shows a text in an editable, scrollable area with Save and Close buttons. Save
 * asks for a file and writes the string passed to the constructor, encoded as UTF-8; on success
 * the button is disabled, and on failure an error message is shown.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.FileChooser;

public class DebugInformationDialog extends JDialog {
	private final MIDIPlayerApp app;
	private final String content;
	
	private final JButton saveButton;
	
	public DebugInformationDialog(MIDIPlayerApp app, String content) {
		super(app, "Debug Information", true);
		this.app = app;
		this.content = content;
		
		AppUtils.installEscClose(this);
		setResizable(false);
		// A fixed size is set instead of pack(), so the text area scrolls rather than growing the
		// dialog.
		setSize(500, 350);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		JTextArea textArea = new JTextArea(content);
		JScrollPane scroll = new JScrollPane(textArea);
		panel.add(scroll);
		
		saveButton = new JButton(app.lang.get("debugInfo.save"));
		saveButton.addActionListener(e -> handleSave());
		
		JButton closeButton = new JButton(app.lang.get("close"));
		closeButton.addActionListener(e -> dispose());
		
		panel.add(AppUtils.createButtonsPanel(saveButton, closeButton));
		
		add(panel);
		setLocationRelativeTo(app);
	}
	
	private void handleSave() {
		FileChooser fc = new FileChooser(app);
		// The default name carries today's date in yyyy_MM_dd form and resolves against the
		// working directory.
		fc.setSelectedFile(new File("debug_info_"+new SimpleDateFormat("yyyy_MM_dd").format(new Date())+".txt").getAbsoluteFile());
		// Cancelling or closing the chooser returns without writing anything.
		if(fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			// The constructor's content string is written, so edits made in the text area are not
			// saved.
			Files.write(fc.getSelectedFile().toPath(), content.getBytes(StandardCharsets.UTF_8));
			// After a successful write the button is disabled and relabelled, so each dialog saves
			// at most once.
			saveButton.setEnabled(false);
			saveButton.setText(app.lang.get("debugInfo.saved"));
		} catch(IOException e) {
			// On an IOException the button stays enabled, so the user can try again.
			JOptionPane.showMessageDialog(this, app.lang.get("debugInfo.saveFailed"), "", JOptionPane.ERROR_MESSAGE);
		}
	}
}
