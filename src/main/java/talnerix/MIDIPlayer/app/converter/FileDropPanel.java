/*
 * Lets the user choose one file, either by clicking to open the given JFileChooser or by dragging
 * files onto the panel, and keeps the chooser's selected file in step. A right-click clears the
 * choice. During a drag, the background turns greenish when the first file fits the chooser's
 * selection mode and AppUtils.accept, and reddish otherwise. A drop restores the plain background
 * and takes the first file only if it is a regular file the chooser accepts. Each set passes the
 * file to the optional callback.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUtils;

public class FileDropPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private File file;
	private final JFileChooser fc;
	private final Consumer<File> onFileSelected;

	private final Color bg, bgInvalid;

	public FileDropPanel(JFileChooser fc) {
		this(fc, null);
	}

	public FileDropPanel(JFileChooser fc, Consumer<File> onFileSelected) {
		// Starts from whatever the chooser already has selected, which may be null.
		this.file = fc.getSelectedFile();
		this.fc = fc;
		this.onFileSelected = onFileSelected;
		this.bg = getBackground();
		// Dividing green and blue by 1.1 leaves a reddish tint; for example, (238,238,238) becomes
		// (238,216,216). bgHovered does the same to red and blue, giving (216,238,216).
		this.bgInvalid = new Color(bg.getRed(),
				(int) (bg.getGreen() / 1.1), (int) (bg.getBlue() / 1.1));
		final Color bgHovered = new Color((int) (bg.getRed() / 1.1),
				bg.getGreen(), (int) (bg.getBlue() / 1.1));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A right-click clears the file. Any other button opens the chooser, and the file
				// is set only if the user approves.
				if (e.getButton() == MouseEvent.BUTTON3)
					setFile(null);
				else if (fc.showOpenDialog(FileDropPanel.this) == JFileChooser.APPROVE_OPTION)
					setFile(fc.getSelectedFile());
			};
		});
		setDropTarget(new DropTarget(this, new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					try {
						// Only the first dragged file is examined.
						File f = ((List<File>) dtde.getTransferable()
								.getTransferData(DataFlavor.javaFileListFlavor))
										.get(0);

						// Rejects the drag when the file's kind is not allowed by the chooser's
						// selection mode, before the chooser's filter is consulted.
						if (!fc.isFileSelectionEnabled() && f.isFile()) {
							setBackground(bgInvalid);
							dtde.rejectDrag();
						} else if (!fc.isDirectorySelectionEnabled()
								&& f.isDirectory()) {
							setBackground(bgInvalid);
							dtde.rejectDrag();
						} else if (AppUtils.accept(fc, f))
							setBackground(bgHovered);
						else {
							setBackground(bgInvalid);
							dtde.rejectDrag();
						}
					} catch (UnsupportedFlavorException | IOException e) {
						// If the data can't be read, the panel shows the invalid tint.
						setBackground(bgInvalid);
					}
				} else
					setBackground(bgInvalid);
			}

			public void dragExit(DropTargetEvent dte) {
				// Restores the normal background when the drag leaves without dropping.
				setBackground(bg);
			};

			public void drop(DropTargetDropEvent dtde) {
				// Clears the hover or invalid tint left by dragEnter before the drop is handled.
				setBackground(bg);
				if (!dtde
						.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					return;
				}
				dtde.acceptDrop(DnDConstants.ACTION_COPY);

				try {
					List<File> files = ((List<File>) dtde.getTransferable()
							.getTransferData(DataFlavor.javaFileListFlavor));

					if (!files.isEmpty()) {
						File f = files.get(0);
						// Directories are ignored here even when the chooser allows them, because
						// only regular files pass isFile.
						if (f.isFile() && AppUtils.accept(fc, f)) {
							setFile(f);
						}
					}
					// Reports success even when nothing was accepted, for example an empty list or
					// a filtered-out file.
					dtde.dropComplete(true);

				} catch (UnsupportedFlavorException | IOException e) {
					e.printStackTrace();
					dtde.dropComplete(false);
				}
			};
		}));
	}

	/**
	 * Lets the owner mark the panel as invalid. The tint stays until a drag exits, a drop happens,
	 * or setFile runs with a callback present.
	 */
	public void setInvalidState() {
		setBackground(bgInvalid);
	}

	private void setFile(File f) {
		file = f;
		fc.setSelectedFile(f);
		// The background resets only when a callback exists, so without one an invalid tint set
		// earlier stays.
		if (onFileSelected != null) {
			onFileSelected.accept(f);
			setBackground(bg);
		}
	}

	public File getFile() {
		return file;
	}
}
