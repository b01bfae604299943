/*
 * Drives the Play menu of one started main window shared by every test, with output sent to
 * TestSynth, so a test clears the received list and waits for the messages it expects. Most tests
 * first load the song and wait for its first note-on. Sequence times are compared with wall time
 * in milliseconds, from nanoTime divided by 1e6.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.TestSynth;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;

/** The Play menu of the shown main window, playing on the tests' own synth */
class PlaybackTest {

	@TempDir
	static File dir;
	static MIDIPlayerApp app;
	/** C4 held for 4 s */
	static File song;

	@BeforeAll
	static void start() throws Exception {
		app = started(dir);
		song = write(new File(dir, "long.mid"), smf(480, bytes(0, 0x90, 60, 100, 0x9E, 0, 0x80, 60, 0, 0, 0xFF, 0x2F, 0)));
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(app::stop);
	}

	private static AbstractMIDIRenderer renderer() {
		return app.getRenderer();
	}

	/** Opens the song and waits until it sounds, after the 2 s lead-in */
	private static void playing() throws Exception {
		// Clearing first means the note-on awaited below comes from this load, not an earlier
		// test.
		TestSynth.received.clear();
		SwingUtilities.invokeAndWait(() -> app.load(song));
		until(() -> TestSynth.got(0x90, 60, 100));
	}

	@Test
	void aDroppedFilePlaysAndTheDropCompletes() throws Exception {
		TestSynth.received.clear();
		// A one-slot array lets the anonymous event record the result, since captured locals must
		// be effectively final; it stays null if dropComplete never runs.
		Boolean[] completed = new Boolean[1];
		// The event is subclassed so the listener sees a copy action carrying a file list holding
		// the song, with accept and completion captured instead of reaching a real drag source.
		DropTargetDropEvent drop = new DropTargetDropEvent(new DropTarget(new JPanel(), null).getDropTargetContext(),
				new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override public boolean isDataFlavorSupported(DataFlavor f) { return true; }
			@Override public void acceptDrop(int action) {}
			@Override public void dropComplete(boolean success) { completed[0] = success; }
			@Override public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
					public boolean isDataFlavorSupported(DataFlavor f) { return true; }
					public Object getTransferData(DataFlavor f) { return List.of(song); }
				};
			}
		};
		SwingUtilities.invokeAndWait(() -> new MIDIDropTargetListener(app).drop(drop));
		assertEquals(true, completed[0]);
		until(() -> TestSynth.got(0x90, 60, 100));
	}

	@Test
	void pauseHoldsTheSongUntilResumed() throws Exception {
		playing();
		click(menuItem(app, "menu.play.pause"));
		// The first sleep lets the pause take hold; over the next 300 ms the time must not move at
		// all.
		Thread.sleep(100);
		double held = renderer().getSequenceTime();
		Thread.sleep(300);
		assertEquals(held, renderer().getSequenceTime());
		click(menuItem(app, "menu.play.pause"));
		until(() -> renderer().getSequenceTime() > held + 100);
	}

	@Test
	void stopSilencesTheSynthAndHoldsTheSong() throws Exception {
		playing();
		TestSynth.received.clear();
		click(menuItem(app, "menu.play.stop"));
		assertFalse(renderer().isRunning());
		assertTrue(TestSynth.got(0x80, 60, 0) && TestSynth.got(0x8F, 127, 0));
		double held = renderer().getSequenceTime();
		Thread.sleep(300);
		assertEquals(held, renderer().getSequenceTime());
		assertNotNull(renderer().getSequence());
	}

	@Test
	void replayStartsTheSongOver() throws Exception {
		playing();
		Thread.sleep(300);
		TestSynth.received.clear();
		click(menuItem(app, "menu.play.replay"));
		// Checked at once after the click, so the position must be reset by the click itself.
		assertTrue(renderer().getSequenceTime() < 100);
		until(() -> TestSynth.got(0x90, 60, 100));
	}

	@Test
	void unloadDropsTheSong() throws Exception {
		playing();
		click(menuItem(app, "menu.play.unload"));
		assertNull(renderer().getSequence());
		assertFalse(renderer().isRunning());
	}

	@Test
	void skipJumpsOneSecondAhead() throws Exception {
		playing();
		long start = System.nanoTime();
		double before = renderer().getSequenceTime();
		click(menuItem(app, "menu.play.skip"));
		Thread.sleep(100);
		// Wall time since start is subtracted to remove normal playback: if 150 ms passed and the
		// time rose 1160, ahead is 1160 − 150 = 1010, within 100 of 1000.
		double ahead = renderer().getSequenceTime() - before - (System.nanoTime() - start) / 1e6;
		assertEquals(1000, ahead, 100);
	}

	@Test
	void speedAppliesFromTheNextPlay() throws Exception {
		// The speed is set before playing loads the song; the finally puts it back to 1 so later
		// tests in the shared window play at normal speed.
		app.setSpeed(2);
		try {
			playing();
			long start = System.nanoTime();
			double before = renderer().getSequenceTime();
			Thread.sleep(500);
			// Rate is song ms per wall ms: at speed 2, about 500 ms of sleep should add about
			// 1000, giving 2 within 0.2.
			double rate = (renderer().getSequenceTime() - before) / ((System.nanoTime() - start) / 1e6);
			assertEquals(2, rate, 0.2);
		} finally {
			app.setSpeed(1);
		}
	}

	@Test
	void gmResetReachesTheSynth() throws Exception {
		TestSynth.received.clear();
		click(menuItem(app, "menu.play.reset"));
		assertTrue(TestSynth.got(0xF0, 0x7E, 0x7F, 9, 1, 0xF7));
	}
}
