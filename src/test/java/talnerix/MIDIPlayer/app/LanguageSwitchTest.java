package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageSwitchTest {

	@TempDir
	File dir;

	@Test
	void changeLanguageRelabelsTheMenus() throws Exception {
		MIDIPlayerApp app = started(dir);
		try {
			LanguagePack ja = LanguageLoader.loadAllPacks().get("ja");
			SwingUtilities.invokeAndWait(() -> app.changeLanguage(ja));
			assertEquals("ja", app.getConfig().language);
			assertEquals(ja.get("menu.file"), app.getJMenuBar().getMenu(0).getText());
			assertEquals(ja.get("menu.file.reopen"), app.getJMenuBar().getMenu(0).getItem(1).getText());
			assertNotNull(menuItem(app, "menu.play.pause"));
		} finally {
			SwingUtilities.invokeAndWait(app::stop);
		}
	}
}
