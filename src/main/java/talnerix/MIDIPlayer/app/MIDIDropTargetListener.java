/*
 * Lets a user drop files onto a component so the first one is loaded into the app.
 */
package talnerix.MIDIPlayer.app;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * MIDIドロップリスナー
 */
public class MIDIDropTargetListener extends DropTargetAdapter {
	private final MIDIPlayerApp app;
	MIDIDropTargetListener(MIDIPlayerApp app) {
		this.app = app;
	}
	@Override
	public void drop(DropTargetDropEvent e) {
		// Drops that carry no file list return without being accepted or rejected.
		if(!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return;
		e.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			@SuppressWarnings("unchecked")
			List<File> l = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			// Completion is reported before loading, and nothing loads for an empty list or while
			// the app's loading flag is set.
			e.dropComplete(true);
			if(!l.isEmpty() && !app.loading) app.load(l.get(0)); // 最初のファイルを読み込む
		} catch (UnsupportedFlavorException | IOException ex) {
			// A read failure rejects the drop and prints to standard error without calling the
			// app.
			e.dropComplete(false);
			System.err.println("Failed to process drag-and-drop. Please drop a file - " + ex);
		}
	}
}
