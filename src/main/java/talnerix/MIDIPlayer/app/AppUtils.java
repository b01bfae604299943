/*
 * Static helpers for building Swing pieces: grid constraints, label styling that returns the same
 * label for chaining, file choosers and filters, slider bindings, small panels, and option dialogs
 * with localized button text. They also cover link opening, a day-based greeting, and reading the
 * first file of a drag-and-drop. None of them keep state; each works only on the objects passed
 * in, on UIManager, or on system services.
 */
package talnerix.MIDIPlayer.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import talnerix.MIDIPlayer.Utils;

public final class AppUtils {
	private AppUtils() {}
	

	/**
	 * Constraints for a single-column stack. REMAINDER ends the row after each component, and
	 * weightx 1 with HORIZONTAL fill stretches it to full width, while weighty 0 gives it no extra
	 * height. A null insets leaves the default zero insets.
	 */
	public static final GridBagConstraints createVerticalGrid(Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		if (insets != null) {
			gbc.insets = insets;
		}
		return gbc;
	}
	public static JLabel labelIfNotEmpty(String text) {
		return text == null || text.isEmpty() ? null : new JLabel(text);
	}
	public static JLabel colorLabel(JLabel label, Color c) {
		label.setForeground(c);
		return label;
	}
	public static JLabel centerLabel(JLabel label) {
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}
	public static JLabel fontLabel(JLabel label, Font font) {
		label.setFont(font);
		return label;
	}
	public static JLabel linkLabel(String label, String url) {
		return styleAsLink(new JLabel(label), url);
	}
	/**
	 * The listener opens the url on every click; failures are only logged by openUrl.
	 */
	public static JLabel styleAsLink(JLabel l, String url) {
		l.setForeground(Utils.BLUE);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		l.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openUrl(url);
			}
		});
		return l;
	}
	public static <T extends JComponent> T setAlignmentX(T c, float a) {
		c.setAlignmentX(a);
		return c;
	}
	public static JFileChooser createSingleFileChooser(FileFilter filter) {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		if (filter != null) fc.setFileFilter(filter);
		return fc;
	}
	public static FileNameExtensionFilter createFileNameExtensionFilter(LanguagePack lang, String path, String... extensions) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < extensions.length; i++) {
			// Builds the extension list, e.g. {"mid","midi"} gives ".mid, .midi". This text is
			// handed to the language pack together with the path to produce the filter
			// description.
			sb.append(i == 0 ? "." : ", .").append(extensions[i]);
		}
		return new FileNameExtensionFilter(lang.get(path, sb.toString()), extensions);
	}
	public static boolean accept(JFileChooser fc, File f) {
		FileFilter[] filters = fc.getChoosableFileFilters();
		FileFilter all = fc.getAcceptAllFileFilter();
		// When the accept-all filter is the only choice, every file passes.
		if (filters.length == 1 && filters[0].equals(all)) {
			return true;
		}
		for (FileFilter ff : fc.getChoosableFileFilters()) {
			// Otherwise accept-all is skipped, so a file must match one of the specific filters,
			// and with none of them it is rejected.
			if (ff.equals(all)) {
				continue;
			}
			if (ff.accept(f)) {
				return true;
			}
		}
		return false;
	}
	public static JLabel createSliderLabel(JSlider slider, Function<Integer, String> format) {
		JLabel label = new JLabel(format.apply(slider.getValue()));
		slider.addChangeListener(e -> {
			label.setText(format.apply(slider.getValue()));
		});
		return label;
	}
	public static void watchSlider(JSlider slider, IntConsumer apply) {
		slider.addChangeListener(e -> apply.accept(slider.getValue()));
		// Called once right away so the consumer sees the starting value without waiting for a
		// change.
		apply.accept(slider.getValue());
	}
	public static JPanel createButtonsPanel(JButton... btns) {
		JPanel panel = new JPanel(new FlowLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.setAlignmentX(0);
		for (JButton btn : btns) {
			panel.add(btn);
		}
		return panel;
	}
	public static JPanel wrapHorizontally(int align, int hgap, JComponent...components) {
		JPanel p = new JPanel(new FlowLayout(align, hgap, 0));
		p.setAlignmentX(0);
		if (align != FlowLayout.CENTER) {
			// A negative empty border widens the panel by hgap on both sides. This cancels the
			// outer gap FlowLayout adds at the edges, so left- or right-aligned content lines up
			// with its neighbours.
			p.setBorder(BorderFactory.createEmptyBorder(0, -hgap, 0, -hgap));
		}
		// Null components are skipped, which pairs with labelIfNotEmpty returning null for empty
		// text.
		for (JComponent c : components) if (c != null) {
			p.add(c);
		}
		return p;
	}
	public static JRadioButton[] groupRadios(String...radios) {
		JRadioButton[] r = new JRadioButton[radios.length];
		ButtonGroup g = new ButtonGroup();
		for (int i = 0; i < r.length; i++) {
			g.add(r[i] = new JRadioButton(radios[i]));
		}
		return r;
	}
	public static JPanel createOptionPanel(String label, Component c) {
		return createOptionPanel(new JLabel(label), c);
	}
	public static JPanel createOptionPanel(Component label, Component c) {
		JPanel panel = new JPanel(new BorderLayout());
		// The control goes at the line end and the optional label at the line start, following the
		// component orientation.
		panel.add(c, BorderLayout.AFTER_LINE_ENDS);
		if (label != null) {
			panel.add(label, BorderLayout.BEFORE_LINE_BEGINS);
		}
		return panel;
	}
	public static JPanel createOptionPanel(String label, Component...components) {
		return createOptionPanel(new JLabel(label), components);
	}
	public static JPanel createOptionPanel(Component label, Component...components) {
		JPanel panel = new JPanel(new FlowLayout());
		for (Component c : components) {
			panel.add(c);
		}
		return createOptionPanel(label, panel);
	}
	
	public static String getCancel(LanguagePack fallback) {
		String s = UIManager.getString("OptionPane.cancelButtonText");
		if (s == null) {
			// Used only when the look and feel supplies no text; with no pack the plain English
			// word is returned.
			return fallback == null ? "Cancel" : fallback.get("cancel");
		}
		return s;
	}
	public static String getOK() {
		String s = UIManager.getString("OptionPane.okButtonText");
		if (s == null) {
			return "OK";
		}
		return s;
	}
	public static int showConfirmDialog(Component parent, String msg, String title, int msgType, String confirm) {
		// The cancel button (index 1) is the initially selected option
		return showOptionDialog(parent, msg, title, JOptionPane.OK_CANCEL_OPTION, msgType, 1, confirm, getCancel(null));
	}
	public static int showOptionDialog(Component parent, String msg, String title, int optionType, int msgType, int optionIdx, String...options) {
		// options[optionIdx] becomes the default button, so optionIdx must be a valid index into
		// options. The result is the index of the chosen option, or CLOSED_OPTION if the dialog is
		// closed.
		return JOptionPane.showOptionDialog(parent, msg, title, optionType, msgType, null, options, options[optionIdx]);
	}
	
	public static void installEscClose(JDialog dialog) {
		dialog.getRootPane().registerKeyboardAction(e -> {
			// Sends the same closing event as the window's close button, so the dialog's default
			// close operation and window listeners run.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	public static void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException | URISyntaxException ex) {
			System.err.println("Failed to open link - " + ex);
		}
	}

	/**
	 * Returns a greeting for a few fixed days of the year, or null on any other day. The day is
	 * judged in the JST zone, so the result does not depend on the local zone.
	 */
	public static String getSpecialTitle() {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("JST"));
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		if (month == 1) {
			if (day == 1) {
				return "Happy new year Japan!";
			}
		} else if (month == 11) {
			if (day == 17) {
				// The offset from a fixed base year drives the message. An offset of 0 gets its
				// own text, and negative offsets get a puzzled one.
				int y = cal.get(Calendar.YEAR) - 2017;
				if (y == 0) {
					return "Happy birthday UMP!";
				}
				String suffix;
				int ay = Math.abs(y);
				// A tens digit of 1 covers 11 to 13 (and 111 and so on), which all take "th".
				// Otherwise the last digit picks from the table: 22 gives index 2, "nd", and 30
				// gives index 0, "th".
				if (ay % 100 / 10 == 1) {
					suffix = "th";
				} else if (ay % 10 <= 3) {
					suffix = new String[] {"th","st","nd","rd"}[ay % 10];
				} else {
					suffix = "th";
				}
				if (y > 0) {
					return "Happy " + y + suffix + " birthday UMP!";
				} else {
					return "Happy... umm... " + y + suffix + " birthday UMP?";
				}
			}
		} else if (month == 12) {
			if (day == 7) {
				return "Happy birthday MapleFox!";
			} else if (day == 25) {
				return "Happy holidays!";
			}
		}
		return null;
	}
	
	public static File getFirstDroppedFile(DropTargetDropEvent e) throws IOException {
		// Only file-list drops are read; any other drop returns null without being accepted.
		if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return null;
		
		// acceptDrop must come before getTransferData for the data to be read.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			// Only the first of several dropped files is returned, and an empty list gives null.
			return files.isEmpty() ? null : files.get(0);
		} catch (UnsupportedFlavorException ex) {
			return null;
		}
	}
}
