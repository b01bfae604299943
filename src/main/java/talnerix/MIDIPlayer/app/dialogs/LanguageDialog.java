/*
 * Modal dialog that lists every language pack and lets the user switch the app's language, with
 * the option to go back. The packs load on a background thread, and the list is then built on the
 * Swing thread. Clicking an entry only previews it: every entry and the main button restyle in
 * that language. The button then applies it. The first applied change records the previous
 * language so Restore can bring it back.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.LanguageLoader;
import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.HorizontalBar;
import talnerix.MIDIPlayer.app.components.LanguageListItemPanel;

public class LanguageDialog extends JDialog {
	private static final long serialVersionUID = 0;
	private final MIDIPlayerApp app;
	private final JPanel list;
	private final ArrayList<LanguageListItemPanel> listItems;
	private final JButton btnChange;
	private final JButton btnRestore;
	/**
	 * selected is the pack clicked last, or the app's current one. original is the language before
	 * the first change applied in this dialog, and null when there is nothing to restore.
	 */
	private LanguagePack selected;
	private LanguagePack original;
	
	public LanguageDialog(MIDIPlayerApp app) {
		super(app, "Language", true);
		this.app = app;
		AppUtils.installEscClose(this);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		
		list = new ResourcePacksDialog.TestPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		listItems = new ArrayList<>();
		JScrollPane scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setPreferredSize(new Dimension(350, 200));
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		
		btnChange = new JButton(app.lang.get("option.language.reload"));
		btnChange.addActionListener(e -> {
			if (selected != null) setAppLanguage(selected);
		});
		btnRestore = new JButton(app.lang.get("option.language.restore"));
		btnRestore.setEnabled(false);
		btnRestore.addActionListener(e -> restoreAppLanguage());
		
		JPanel panel = AppUtils.createButtonsPanel(btnChange, btnRestore);
		
		add(scroll);
		add(panel, BorderLayout.SOUTH);
		pack();
		// Keeps the dialog from shrinking below its packed size.
		setMinimumSize(getSize());
		setLocationRelativeTo(app);
		
		// Loading runs off the Swing thread, so the dialog can show while the list fills in.
		new Thread(this::loadLanguages).start();
	}
	
	private void loadLanguages() {
		LinkedHashMap<String, LanguagePack> packs = LanguageLoader.loadAllPacks();
		// Preselects the pack whose name matches the app's current language, so the button reloads
		// it if nothing else is clicked; with no match selected is null and the button does
		// nothing.
		selected = packs.get(app.lang.getName());
		
		SwingUtilities.invokeLater(() -> {
			int i = 0;
			for (LanguagePack lang : packs.values()) {
				// A divider goes before each entry except the first, so three packs give two
				// dividers.
				if (i >= 1) {
					HorizontalBar b = HorizontalBar.createDivider();
					b.setMargin(5, 8, 5, 0);
					list.add(b);
				}
				
				LanguageListItemPanel item = new LanguageListItemPanel(app, lang);
				item.panel.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						setLanguage(lang);
					};
				});
				
				listItems.add(item);
				list.add(item.panel);
				i++;
			}
			
			list.revalidate();
		});
	}
	
	private void setLanguage(LanguagePack lang) {
		selected = lang;
		String font = Utils.findFirstInstalledFont(lang, "SansSerif");
		
		// Every entry is restyled in the chosen language, using its first installed font or
		// SansSerif as fallback.
		listItems.forEach(i -> i.setBase(lang, font));
		boolean hasChanged = !Objects.equals(app.lang.getName(), lang.getName());
		// The label reads "change" only when the chosen pack's name differs from the app's current
		// language, otherwise "reload".
		btnChange.setText(hasChanged ? lang.get("option.language.change") : lang.get("option.language.reload"));
		btnChange.setFont(new Font(font, Font.PLAIN, 12));
	}
	
	private void setAppLanguage(LanguagePack lang) {
		// Only the first apply records the original, so after several changes Restore still
		// returns to the language in use before any of them.
		if (original == null) {
			original = app.lang.clone();
			btnRestore.setEnabled(true);
		}
		
		app.changeLanguage(lang);
		setLanguage(lang);
	}
	
	private void restoreAppLanguage() {
		if (original == null)
			return;
		
		app.changeLanguage(original);
		setLanguage(original);
		// Clearing original lets a later change record a new starting point.
		original = null;
		btnRestore.setEnabled(false);
	}
}
