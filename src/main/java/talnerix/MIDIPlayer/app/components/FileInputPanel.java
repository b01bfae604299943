/*
 * Swing row for picking one file in three ways: a browse button that opens the supplied chooser, a
 * path field that becomes editable on double-click and commits its text on Enter or focus loss,
 * and dropping a file onto that field. Each route ends in the private setFile with the change flag
 * set, which stores the file, shows its absolute path or a label, keeps the chooser's selection in
 * step and calls onFileChange; the public setFile updates silently. Optional inputs add a deselect
 * button that clears the file.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.LanguagePack;

public class FileInputPanel extends JPanel {
	
	private final LanguagePack lang;
	private final JFileChooser fileChooser;
	private final JButton browseButton;
	private JButton deselectButton;
	private File file;
	
	private final boolean isRequired;
	private final Consumer<File> onFileChange;
	
	private boolean isEditing;
	private final JTextField filePathField;
	
	public FileInputPanel(LanguagePack lang, JFileChooser fileChooser, boolean isRequired, Consumer<File> onFileChange) {
		super();
		// The chooser is required up front because browsing, the initial file and every selection
		// are kept in step with it.
		if(fileChooser == null) throw new IllegalArgumentException("fileChooser was null");
		this.lang = lang;
		this.fileChooser = fileChooser;
		this.isRequired = isRequired;
		this.onFileChange = onFileChange;
		BorderLayout layout = new BorderLayout();
		layout.setHgap(8);
		setLayout(layout);
		
		browseButton = new JButton(lang.get("FileInputPanel.browse"));
		browseButton.addActionListener(e -> {
			// Cancelling the dialog leaves the current file unchanged.
			if(fileChooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION) {
				setFile(fileChooser.getSelectedFile(), true);
			}
		});
		this.add(browseButton, BorderLayout.WEST);
		
		filePathField = new JTextField();
		// The field starts disabled so that it only shows the path; setEditing enables it while
		// the user types.
		filePathField.setEnabled(false);
		filePathField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// isEnabled here is the panel's, not the field's, so a disabled panel ignores
				// double-clicks.
				if(isEnabled() && (e.getClickCount() == 2)) {
					setEditing(true);
					filePathField.requestFocus();
				}
			}
		});
		filePathField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				setEditing(false);
			}
		});
		filePathField.addActionListener(e -> {
			setEditing(false);
		});
		filePathField.setDropTarget(new DropTarget(filePathField, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent e) {
				// Drops are ignored while the panel is disabled; an IOException from reading the
				// drop is printed and reported as a failed drop.
				if(!isEnabled()) return;
				try {
					File file = AppUtils.getFirstDroppedFile(e);
					if(file == null) return;
					setFile(file, true);
					e.dropComplete(true);
				} catch(IOException ex) {
					ex.printStackTrace();
					e.dropComplete(false);
				}
			}
		}));
		this.add(filePathField, BorderLayout.CENTER);
		
		// Required inputs get no deselect button, so deselectButton stays null, and setEnabled
		// checks for that.
		if(!isRequired) {
			deselectButton = new JButton(lang.get("FileInputPanel.deselect"));
			deselectButton.addActionListener(e -> setFile(null, true));
			add(deselectButton, BorderLayout.EAST);
		}
		
		// Starts from whatever the chooser already has selected, without firing onFileChange.
		setFile(fileChooser.getSelectedFile());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		if(deselectButton != null)
			deselectButton.setEnabled(enabled);
	}
	
	public File getFile() {
		return file;
	}
	
	public void setFile(File file) {
		setFile(file, false);
	}
	
	private void setFile(File file, boolean fireChangeEvent) {
		this.file = file;
		if(file == null) {
			// With no file, required inputs show the missing text and optional ones the none text.
			filePathField.setText(lang.get(isRequired ? "FileInputPanel.missing" : "FileInputPanel.none"));
		} else {
			// Pointing the chooser at the new file makes the next browse start there.
			fileChooser.setSelectedFile(file.getAbsoluteFile());
			filePathField.setText(file.getAbsolutePath());
		}
		if(fireChangeEvent && onFileChange != null) {
			onFileChange.accept(file);
		}
	}
	
	private void setEditing(boolean editing) {
		// Repeated calls with the same state do nothing, so an Enter commit followed by a focus
		// loss commits only once.
		if(editing == isEditing) return;
		isEditing = editing;
		filePathField.setEnabled(isEditing);
		if(isEditing) {
			// With no file, the label text is cleared so it is not edited as a path.
			if(file == null) {
				filePathField.setText("");
			}
		} else {
			String path = filePathField.getText();
			// An empty field commits null; any other text becomes a File as typed, with no
			// existence check, and fires onFileChange.
			setFile(path.isEmpty() ? null : new File(path), true);
		}
	}
	
}
