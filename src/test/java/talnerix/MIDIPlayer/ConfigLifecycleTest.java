/*
 * Runs the real program from its main entry in the working directory and checks that a config and
 * a language file left beside it are moved into place, read at start and written back on exit. The
 * test writes the old files, starts through the welcome window, checks the fps limit, menu text
 * and UI font, changes the fps, closes the window and loads the saved file again.
 */
package talnerix.MIDIPlayer;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;

/** The program's own config and language folders, in the working directory */
class ConfigLifecycleTest {

	@Test
	void oldFilesMoveAndTheConfigLoadsAtStartAndSavesAtExit() throws Exception {
		File oldConfig = new File("config.yml"), oldLang = new File("old.lang");
		File movedLang = new File(MIDIPlayerApp.LANG_FOLDER, "old.lang");
		// Deleting any config left by an earlier run means the values asserted below can only come
		// from the old file written next.
		Files.deleteIfExists(MIDIPlayerApp.CONFIG_FILE.toPath());
		Files.writeString(oldConfig.toPath(), "version: 3\nlanguage: old\nrender:\n  fpsLimit: 30\nui:\n  font: Monospaced\nupdateChecker:\n  checkOnStartup: false\n");
		Files.writeString(oldLang.toPath(), "menu.file=Old File\n");
		try {
			MIDIPlayerApp app = start(welcome("--no-april"));
			assertFalse(oldConfig.exists() || oldLang.exists());
			assertEquals(30, app.getFpsLimit());
			assertEquals("Old File", app.getJMenuBar().getMenu(0).getText());
			// The configured UI font, not the language's, is the main window's
			assertEquals("Monospaced", AppUI.getFontFamily());

			app.setFpsLimit(45);
			// The close is sent as a WINDOW_CLOSING event on the event thread, the same path a
			// user's close takes, and is awaited before the saved file is read.
			SwingUtilities.invokeAndWait(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
			assertFalse(app.isDisplayable());
			MIDIPlayerConfigFile saved = new MIDIPlayerConfigFile(MIDIPlayerApp.CONFIG_FILE);
			saved.load();
			assertEquals(45, saved.getConfig().render.getFpsLimit());
			assertEquals("old", saved.getConfig().language);
			assertEquals("Monospaced", saved.getConfig().ui.font);
		} finally {
			// The finally removes every file the test wrote or moved, even after a failure, since
			// they sit in the shared working directory.
			for (File f : new File[] { MIDIPlayerApp.CONFIG_FILE, oldConfig, oldLang, movedLang }) Files.deleteIfExists(f.toPath());
		}
	}
}
