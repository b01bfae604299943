/*
 * A JFileChooser that, for save dialogs only, can append a required extension to the chosen name
 * and ask before overwriting an existing file; other dialog types approve as usual.
 */
package talnerix.MIDIPlayer.app.components;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class FileChooser extends JFileChooser {
	
	private final LanguagePack lang;
	
	private String extension;
	private boolean confirmOverwrite = true;
	
	public FileChooser(MIDIPlayerApp app) {
		this(app.lang);
	}
	
	public FileChooser(LanguagePack lang) {
		this.lang = lang;
	}
	
	public void setForceExtension(String extension) {
		this.extension = extension;
	}
	
	public void setConfirmOverwrite(boolean confirmOverwrite) {
		this.confirmOverwrite = confirmOverwrite;
	}
	
	@Override
	public void approveSelection() {
		// if saving, enforce a file extension
		if(this.getDialogType() != JFileChooser.SAVE_DIALOG) {
			super.approveSelection();
			return;
		}
		File f = this.getSelectedFile();
		// The check compares the extension case-insensitively with what Utils.getExtension returns
		// for the name; on a mismatch the extension is appended to the full path, not substituted.
		if(extension != null && !extension.equalsIgnoreCase(Utils.getExtension(f.getName()))) {
			f = new File(f.getAbsolutePath()+"."+extension);
			this.setSelectedFile(f);
		}
		if(confirmOverwrite && f.exists()) {
			// Only a dialog result of 0 approves; any other answer leaves the chooser open without
			// approving.
			if(AppUtils.showConfirmDialog(this, lang.get("fileExists", this.getSelectedFile().getPath()), "File Already Exists", JOptionPane.WARNING_MESSAGE, lang.get("overwrite")) == 0) {
				super.approveSelection();
			}
		} else super.approveSelection();
	}
	
}
