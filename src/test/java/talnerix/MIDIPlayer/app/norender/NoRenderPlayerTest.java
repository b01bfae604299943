/*
 * Drives the play-without-render menu item of a started app through its file chooser, waits until
 * the NoRenderPlayer window shows Finished, and then checks the messages that TestSynth received.
 * The helpers started, menuItem, until, window and find come from TestData.
 */
package talnerix.MIDIPlayer.app.norender;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.TestSynth;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

class NoRenderPlayerTest {

	@TempDir
	File dir;

	@Test
	void playsAFileToTheEndThroughTheSynth() throws Exception {
		File song = write(new File(dir, "song.mid"), song());
		MIDIPlayerApp app = started(dir);
		try {
			// invokeLater, so this thread stays free to wait for the chooser and fill it in while
			// the click is still being handled.
			SwingUtilities.invokeLater(menuItem(app, "menu.file.playWithoutRender")::doClick);
			until(app.fcOpenMIDI::isShowing);
			SwingUtilities.invokeAndWait(() -> {
				app.fcOpenMIDI.setSelectedFile(song);
				app.fcOpenMIDI.approveSelection();
			});
			NoRenderPlayer player = window(NoRenderPlayer.class, List.of());
			until(() -> find(player, JLabel.class, l -> l.getText().equals("Finished")) != null);

			List<String> played = new ArrayList<>();
			synchronized (TestSynth.received) {
				// The last 2054 messages belong to this run: six from the reset and the song, then
				// a note off for each of the 128 notes on each of the 16 channels (2048), from 80
				// 00 00 up to 8F 7F 00. The list is locked while it is read because the synth side
				// adds to it.
				for (byte[] m : TestSynth.received.subList(TestSynth.received.size() - 2054, TestSynth.received.size()))
					played.add(String.format("%02X %02X %02X", m[0], m[1], m.length > 2 ? m[2] : 0));
			}
			// The GM reset, the program change and notes as the song has them, then every note off on every channel
			assertEquals(List.of("F0 7E 7F", "C1 05 00", "90 3C 64", "91 43 64", "80 3C 00", "90 40 64", "80 00 00"), played.subList(0, 7));
			assertEquals("8F 7F 00", played.get(played.size() - 1));
			SwingUtilities.invokeAndWait(() -> player.dispatchEvent(new WindowEvent(player, WindowEvent.WINDOW_CLOSING)));
		} finally {
			SwingUtilities.invokeAndWait(app::stop);
		}
	}
}
