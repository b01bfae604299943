/*
 * Checks language switching. On a started window, changing to the bundled ja pack must relabel the
 * menus and store "ja" in the config. In the language dialog, pressing reload while no listed pack
 * is selected must leave the current language's name unchanged.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.app.dialogs.LanguageDialog;

class LanguageSwitchTest {

	@TempDir
	File dir;

	@Test
	void changeLanguageRelabelsTheMenus() throws Exception {
		MIDIPlayerApp app = started(dir);
		try {
			LanguagePack ja = LanguageLoader.loadAllPacks().get("ja");
			// The change runs on the event thread and is awaited, since it relabels Swing
			// components that the asserts then read.
			SwingUtilities.invokeAndWait(() -> app.changeLanguage(ja));
			assertEquals("ja", app.getConfig().language);
			assertEquals(ja.get("menu.file"), app.getJMenuBar().getMenu(0).getText());
			assertEquals(ja.get("menu.file.reopen"), app.getJMenuBar().getMenu(0).getItem(1).getText());
			assertNotNull(menuItem(app, "menu.play.pause"));
		} finally {
			SwingUtilities.invokeAndWait(app::stop);
		}
	}

	@Test
	void changeWithNoPackChosenKeepsTheLanguage() throws Exception {
		MIDIPlayerApp app = app(dir);
		try {
			// The language in use is none of the listed packs, so none is chosen
			app.lang.setName("xx");
			List<Window> old = List.of(Window.getWindows());
			SwingUtilities.invokeLater(() -> new LanguageDialog(app).setVisible(true));
			LanguageDialog dialog = window(LanguageDialog.class, old);
			// The list may fill after the dialog shows, so the test waits until the scroll pane's
			// view holds entries before clicking.
			until(() -> ((Container) find(dialog, JScrollPane.class, s -> true).getViewport().getView()).getComponentCount() > 0);
			// The reload button is found by its label in the current language.
			click(find(dialog, JButton.class, b -> app.lang.get("option.language.reload").equals(b.getText())));
			assertEquals("xx", app.lang.getName());
			SwingUtilities.invokeAndWait(dialog::dispose);
		} finally {
			app.dispose();
		}
	}
}
