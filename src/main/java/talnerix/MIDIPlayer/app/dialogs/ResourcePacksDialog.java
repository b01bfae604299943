/*
 * Modal dialog that lists the default resource pack plus one entry per file in the app's resource
 * pack folder, previews the chosen pack on a fixed synthetic sequence, and reports the choice
 * through onPackConfirm. The constructor builds the layout and ends with setVisible(true), which
 * blocks while the modal dialog is shown. The folder scan is queued with invokeLater, so it runs
 * on the event thread while the dialog is up. packSelected is the shared selection: list entries
 * set it on click, PreviewPanel paints only once it is set, and the confirm button reads it.
 * Selecting an entry calls preview(), which reconfigures previewRenderer, and PreviewPanel then
 * draws that renderer's output.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.MIDITrack;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;
import talnerix.MIDIPlayer.resourcepack.SignatureState;

@SuppressWarnings("FieldCanBeLocal")
public class ResourcePacksDialog extends JDialog {
	
	
	private static final long serialVersionUID = 0L;
	
	
	private final MIDIPlayerApp app;
	/**
	 * The pack that was active when the dialog opened; its row keeps a grey marker, and it is
	 * reported if nothing gets selected.
	 */
	private final ResourcePack initialSelection;
	/**
	 * Only ever set to an entry whose pack is non-null, so packSelected.pack can be dereferenced
	 * wherever packSelected is non-null.
	 */
	private ResourcePackListItemPanel packSelected;
	
	private final JLabel previewLabel;
	private final PreviewPanel previewPanel;
	
	
	/**
	 * Built once with 1280 and 720 and reused for every preview; PreviewPanel paints from it.
	 */
	private final DefaultMIDIRenderer previewRenderer;
	private final MIDISequence previewSeq;
	
	
	/**
	 * @param app {@link MIDIPlayerApp}
	 * @param initialSelection 初期で選択されているリソースパックです
	 * @param onPackConfirm 確定ボタンが押され、リソースパックが選択されたとき呼び出されるハンドラです
	 */
	public ResourcePacksDialog (
		MIDIPlayerApp app, ResourcePack initialSelection,
		Consumer<ResourcePack> onPackConfirm
	) {
		super(app, "Resource Pack", true);
		
		this.app = app;
		this.initialSelection = initialSelection;
		
		File resourcePacksFolder = app.getResourcePacksFolder();
		
		previewRenderer = new DefaultMIDIRenderer(app, 1280, 720, false, null);
		previewSeq = createSequence();
		
		setMinimumSize(new Dimension(700, 370));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());
		AppUtils.installEscClose(this);
		
		JPanel panel = new JPanel(new GridLayout(1, 2, 0, 5));
		
		final JPanel panelPacks = new ResourcePacksDialog.TestPanel();
		panelPacks.setLayout(new BoxLayout(panelPacks, BoxLayout.Y_AXIS));
		panelPacks.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		final JPanel panelPreview = new JPanel(new BorderLayout());
		
		previewLabel = new JLabel("");
		previewPanel = new PreviewPanel();
		panelPreview.setBorder(new EmptyBorder(10, 10, 0, 10));
		panelPreview.add(previewLabel, BorderLayout.NORTH);
		panelPreview.add(previewPanel);
		
		ArrayList<ResourcePackListItemPanel> panels = new ArrayList<>();
		// The default pack comes first and is passed with no file.
		panels.add(new ResourcePackListItemPanel(null, DefaultResourcePack.INSTANCE));
		
		// Runs later on the event thread, after setVisible(true) has opened the modal dialog, so
		// the window appears before the folder is read. Each file gets an entry whether or not its
		// pack loads.
		SwingUtilities.invokeLater(() -> {
			if (resourcePacksFolder.isDirectory()) {
				for (File f : resourcePacksFolder.listFiles()) {
					ResourcePack pack = ResourcePack.loadPack(f);
					panels.add(new ResourcePackListItemPanel(f, pack));
				}
			}
			
			for (int i = 0; i < panels.size(); i++) {
				// Dividers go between entries, never before the first.
				if (i >= 1) {
					HorizontalBar b = HorizontalBar.createDivider();
					b.setMargin(5, 8, 5, 0);
					panelPacks.add(b);
				}
				
				ResourcePackListItemPanel p = panels.get(i);
				
				// If several entries equal initialSelection, the last one checked becomes
				// packSelected.
				if (p.pack != null && p.pack.equals(initialSelection)) {
					packSelected = p;
				}
				
				panelPacks.add(p);
			}
			
			// Only the default entry exists, meaning the folder is missing, not a directory, or
			// empty.
			if (panels.size() == 1) {
				panelPacks.add(new JLabel(app.lang.getHtml("resourcepacks.empty")));
			}
			
			// Rows were added after the panel was laid out, so it is revalidated to show them.
			panelPacks.revalidate();
			
			// Renders the initial pack so the preview is not blank when the list appears.
			if (packSelected != null) {
				preview(packSelected.pack);
			}
		});
		
		JScrollPane scroll = new JScrollPane(panelPacks,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(null);
		// Setting this explicitly makes the scroll bar step 20 pixels instead of using TestPanel's
		// unit increment of 0.
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		
		JPanel listContainer = new JPanel(new BorderLayout());
		listContainer.add(scroll, BorderLayout.CENTER);
		
		panel.add(listContainer);
		panel.add(panelPreview);
		
		final JPanel panelBottom = new JPanel();
		panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.Y_AXIS));
		panelBottom.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		
		JButton btnConfirm = new JButton(app.lang.get("resourcepacks.confirm"));
		btnConfirm.addActionListener(e -> {
			// Only this button reports a pack. Cancel and closing the window dispose without
			// calling the handler. With no entry selected, the initial pack is reported.
			onPackConfirm.accept(packSelected == null ? initialSelection : packSelected.pack);
			dispose();
		});
		
		JButton btnCancel = new JButton(app.lang.get("cancel"));
		btnCancel.addActionListener(e -> dispose());
		
		JButton btnOpenFolder = new JButton(app.lang.get("resourcepacks.openFolder"));
		btnOpenFolder.addActionListener(e -> {
			// A plain file at the folder path cannot be opened as a folder, so this reports it and
			// stops.
			if (resourcePacksFolder.isFile()) {
				JOptionPane.showMessageDialog(this,
					app.lang.get("resourcepacks.error.notFolder", resourcePacksFolder.getAbsolutePath()),
					"Can't Open Pack Folder", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			 // A missing folder is created first so the desktop call has something to open.
			 if (!resourcePacksFolder.exists()) {
			 	resourcePacksFolder.mkdir();
			 }
			 
			try {
				// Any failure, including platforms without desktop support, shows an error dialog
				// instead of propagating.
				Desktop.getDesktop().open(resourcePacksFolder);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this,
					app.lang.get("error.fileOpen", resourcePacksFolder.getAbsolutePath()),
					"File Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		
		JPanel panelButtons = AppUtils.createButtonsPanel(btnConfirm, btnCancel);
		panelButtons.setAlignmentX(LEFT_ALIGNMENT);
		
		panelBottom.add(AppUtils.wrapHorizontally(FlowLayout.LEADING, 4,
			btnOpenFolder, new JLabel(app.lang.get("options.notImmediate"))));
		panelBottom.add(panelButtons);
		
		add(panel);
		add(panelBottom, BorderLayout.SOUTH);
		
		setLocationRelativeTo(app);
		// Blocks here until the dialog is disposed, because the dialog is modal.
		setVisible(true);
	}
	
	
	/**
	 * Points the shared renderer at pack and resets it on the sample sequence with a fixed start,
	 * time and render interval, then starts and updates it before relabelling and repainting. Any
	 * exception instead leaves the label saying the preview is unavailable, and no repaint is
	 * requested.
	 */
	private void preview (ResourcePack pack) {
		try {
			previewRenderer.setResourcePack(pack);
			previewRenderer.setTimeStart(0);
			previewRenderer.setTime(125000000);
			previewRenderer.init(previewSeq);
			previewRenderer.setRenderInterval(6);
			previewRenderer.start();
			previewRenderer.update();
			
			previewLabel.setText(app.lang.get("resourcepacks.preview", pack.getName()));
			previewPanel.repaint();
		} catch (Exception e) {
			previewLabel.setText(app.lang.get("resourcepacks.preview.unavailable"));
		}
	}
	
	
	/**
	 * Builds 64 tracks at resolution 480, one per even key from 0 to 126. Track i has its even key
	 * at tick 0 and the next odd key at tick 290, then twenty events 5 ticks apart on the even key
	 * from tick 500 and twenty on the odd key from tick 640, 42 events per track.
	 */
	private static MIDISequence createSequence () {
		MIDISequence seq = new MIDISequence();
		seq.resolution = 480;
		
		int i = 0;
		// Stepping by 2 keeps note + 1 at most 127, inside both the byte range and the MIDI key
		// range.
		for (int note = 0; note < 128; note += 2, i++) {
			MIDITrack t = new MIDITrack();
			t.notes.add(new NoteEvent(i, (byte) 0, 0, (byte) note, 200, (byte) 100));
			t.notes.add(new NoteEvent(i, (byte) 0, 290, (byte) (note + 1), 140, (byte) 100));
			
			for (int tick = 500; tick < 600; tick += 5) {
				t.notes.add(new NoteEvent(i, (byte) 0, tick, (byte) note, 5, (byte) 100));
			}
			
			for (int tick = 640; tick < 740; tick += 5) {
				t.notes.add(new NoteEvent(i, (byte) 0, tick, (byte) (note + 1), 5, (byte) 100));
			}
			
			seq.tracks.add(t);
		}
		
		// Every track holds notes, so all 64 count as note tracks.
		seq.noteTrackCount = seq.tracks.size();
		return seq;
	}
	
	
	/**
	 * Scrollable view for the pack list. It tracks the viewport width, so rows fit the width and
	 * never scroll sideways, but not the viewport height, so a long list scrolls vertically.
	 */
	public static class TestPanel extends JPanel implements Scrollable {
		
		private static final long serialVersionUID = 0L;

		@Override
		public Dimension getPreferredScrollableViewportSize () {
			return null;
		}

		@Override
		public int getScrollableUnitIncrement (Rectangle visibleRect, int orientation, int direction) {
			return 0;
		}

		@Override
		public int getScrollableBlockIncrement (Rectangle visibleRect, int orientation, int direction) {
			// A block step moves one visible page in the given orientation, e.g. 300 pixels for a
			// viewport 300 pixels high.
			return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth () {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight () {
			return false;
		}
		
	}
	
	
	private final static GridBagConstraints gbcListItemLabel = new GridBagConstraints();
	static {
		gbcListItemLabel.fill = GridBagConstraints.HORIZONTAL;
		gbcListItemLabel.weightx = 1.0;
		gbcListItemLabel.gridwidth = GridBagConstraints.REMAINDER;
	}
	
	
	/**
	 * One list row showing a pack's name, badge, version, author and description. A null pack
	 * marks a file that failed to load, and such a row cannot be selected.
	 */
	private class ResourcePackListItemPanel extends JPanel {
		
		private static final long serialVersionUID = 0L;
		
		
		private ResourcePack pack;
		
		private final JLabel labelName;
		private final JLabel labelBadge;
		private final JLabel labelVersion;
		private final JLabel labelAuthor;
		private final JLabel labelDesc;
		
		ResourcePackListItemPanel (File file, ResourcePack pack) {
			setAlignmentX(LEFT_ALIGNMENT);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			labelName = new JLabel();
			labelName.setFont(AppUI.getFont(18, Font.PLAIN));
			add(labelName);
			
			labelBadge = AppUI.caption("");
			labelVersion = AppUI.muted(AppUI.caption(""));
			labelAuthor = AppUI.muted(AppUI.caption(""));
			add(AppUtils.wrapHorizontally(FlowLayout.LEADING, 8,
				labelBadge, labelVersion, labelAuthor));
			
			labelDesc = new JLabel();
			add(labelDesc);
			
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked (MouseEvent e) {
					// Ignores rows whose pack failed to load and clicks on the pack that is
					// already selected.
					if (pack != null && (packSelected == null || !packSelected.pack.equals(pack))) {
						// A forged signature and an unsupported format each need their own
						// confirmation; a result other than 0 from either prompt cancels the
						// selection.
						if (pack.getSignature() == SignatureState.FORGED) {
							if (AppUtils.showConfirmDialog(ResourcePacksDialog.this,
								app.lang.get("resourcepacks.warn.forged", pack.getName()),
								"Invalid Signature", JOptionPane.WARNING_MESSAGE,
								app.lang.get("resourcepacks.select")) != 0) {
								return;
							}
						}
						// Formats above 1 get the "new" incompatibility text; any other format
						// gets the "old" text.
						if (!ResourcePack.isFormatSupported(pack.getFormat())) {
							if (AppUtils.showConfirmDialog(ResourcePacksDialog.this,
								app.lang.get("resourcepacks.warn.incompatible." + (pack.getFormat() > 1? "new" : "old"), pack.getName()),
								"Resourcepack Not Compatible", JOptionPane.WARNING_MESSAGE,
								app.lang.get("resourcepacks.select")) != 0) {
								return;
							}
						}
						
						// The old row is deselected first so that only one row carries the blue
						// bar.
						if (packSelected != null) {
							packSelected.setSelected(false);
						}
						packSelected = ResourcePackListItemPanel.this;
						setSelected(true);
						
						preview(pack);
					}
				}
			});
			
			setPack(file, pack);
			// Rows matching initialSelection start with the blue bar, consistent with the load
			// loop making them packSelected.
			setSelected(pack != null && pack.equals(initialSelection));
		}
		
		
		void setPack (File file, ResourcePack pack) {
			this.pack = pack;
			
			boolean isPackValid = pack != null;
			String badge = null;
			Color badgeColor = null;
			
			if (isPackValid) {
				labelName.setText(pack.getName());
				labelVersion.setText(pack.getVersion());
				labelAuthor.setText("by " + pack.getAuthor());
				labelDesc.setText(pack.getDescription());
				
				// An unsupported format gets the magenta incompatible badge whatever its
				// signature. Supported packs get a badge only when signed (green) or forged (red).
				if (ResourcePack.isFormatSupported(pack.getFormat())) {
					if (pack.getSignature() == SignatureState.SIGNED) {
						badge = app.lang.get("resourcepacks.label.verified");
						badgeColor = Utils.GREEN;
					} else if (pack.getSignature() == SignatureState.FORGED) {
						badge = app.lang.get("resourcepacks.label.forged");
						badgeColor = Utils.RED;
					}
				} else {
					badge = app.lang.get("resourcepacks.label.incompatible");
					badgeColor = Color.MAGENTA;
				}
			} else {
				// A failed load shows the file name and a red badge, and its name and description
				// are drawn disabled.
				labelName.setText(file.getName());
				labelVersion.setText("");
				labelDesc.setText(app.lang.get("resourcepacks.loadFailed"));
				badge = app.lang.get("resourcepacks.label.loadFailed");
				badgeColor = Utils.RED;
			}
			
			labelName.setEnabled(isPackValid);
			labelDesc.setEnabled(isPackValid);
			
			if (badge == null) {
				labelBadge.setVisible(false);
			} else {
				labelBadge.setVisible(true);
				labelBadge.setText(badge);
				labelBadge.setForeground(badgeColor);
			}
		}
		
		
		void setSelected (boolean selected) {
			// Selected rows get a blue 3-pixel left bar, and the initial pack gets a grey one when
			// not selected. With the 5-pixel inset, 3 + 5 = 8 matches the plain 8-pixel inset, so
			// text lines up in every state.
			setBorder((selected || (pack != null && pack.equals(initialSelection)))?
				new CompoundBorder(
					new MatteBorder(0, 3, 0, 0, selected? Utils.BLUE : Color.LIGHT_GRAY),
					new EmptyBorder(3, 5, 3, 0)
				) : new EmptyBorder(3, 8, 3, 0)
			);
		}
		
	}
	
	
	private class PreviewPanel extends JPanel {
		
		private static final long serialVersionUID = 0L;

		@Override
		protected void paintComponent (Graphics gg) {
			if (packSelected == null) {
				return;
			}
			
			// Draws on a copy so the translation does not leak into the caller's Graphics.
			Graphics2D g = (Graphics2D) gg.create();
			// Aligns the renderer's bottom edge with the panel's bottom. For example, a 300-pixel
			// panel over a 720-pixel renderer shifts up 420, cropping the top.
			g.translate(0, -previewRenderer.height + getHeight());
			
			previewRenderer.render(g);
			
			g.dispose();
		}
		
	}
	
	
}
