/*
 * Checks the April options of the welcome window. The first test starts the program with --april,
 * ticks both checkboxes and expects the pushing renderer, the substituted menu text and a game
 * renderer that runs with the song's notes; its finally resets the static AprilFeatures switches
 * and deletes the config so later tests start plain. The second test checks that the second
 * checkbox stays hidden for a language pack without it.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.welcome.WelcomeWindow;
import talnerix.MIDIPlayer.render.renderer.BlockGameRenderer;
import talnerix.MIDIPlayer.render.renderer.PushingDefaultMIDIRenderer;

class AprilTest {

	@Test
	void aprilStartPushesPlaysTheGameAndSubstitutesTexts() throws Exception {
		MIDIPlayerApp.CONFIG_FOLDER.mkdirs();
		// A minimal config with the update check off, written before main runs so the start reads
		// it.
		Files.writeString(MIDIPlayerApp.CONFIG_FILE.toPath(), "version: 3\nupdateChecker:\n  checkOnStartup: false\n");
		MIDIPlayerApp app = null;
		try {
			WelcomeWindow welcome = welcome("--april");
			JCheckBox april = find(welcome, JCheckBox.class, c -> c.getText().equals("April fools?"));
			click(april);
			// The second checkbox is found as any checkbox other than the April one.
			click(find(welcome, JCheckBox.class, c -> c != april));
			app = start(welcome);
			// A config without a UI font takes the language's, for Options > Font
			assertEquals(AppUI.getFontFamily(), app.getConfig().ui.font);
			assertEquals(PushingDefaultMIDIRenderer.class, app.getRenderer().getClass());
			// "File" in the A mode
			assertEquals("AAAA", app.getJMenuBar().getMenu(0).getText());

			// Game > Activate
			click(app.getJMenuBar().getMenu(4).getItem(0));
			// The lambda below needs an effectively final variable, and app is assigned more than
			// once.
			MIDIPlayerApp game = app;
			until(() -> game.getRenderer() instanceof BlockGameRenderer && game.getRenderer().isRunning());
			assertTrue(app.getRenderer().getSequence().getNotes() > 0);
		} finally {
			// stop is awaited on the event thread so the window is down before the switches and
			// config are reset.
			if (app != null) SwingUtilities.invokeAndWait(app::stop);
			AprilFeatures.setEnabled(false);
			AprilFeatures.setA(false);
			AprilFeatures.forceSetIsInPeriod(false);
			Files.deleteIfExists(MIDIPlayerApp.CONFIG_FILE.toPath());
		}
	}

	@Test
	void theSecondOptionStaysHiddenForALanguageWithoutIt() throws Exception {
		WelcomeWindow welcome = new WelcomeWindow(new LanguagePack("none")).setShowApril(true);
		welcome.init();
		JCheckBox april = find(welcome, JCheckBox.class, c -> c.getText().equals("April fools?"));
		click(april);
		assertFalse(find(welcome, JCheckBox.class, c -> c != april).isVisible());
		welcome.dispose();
	}
}
