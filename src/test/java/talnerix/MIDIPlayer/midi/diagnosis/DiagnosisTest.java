package talnerix.MIDIPlayer.midi.diagnosis;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.LanguageLoader;
import talnerix.MIDIPlayer.app.diagnosis.DiagnosisPanel;


class DiagnosisTest extends WithApp {

	/** Runs the diagnoses as DiagnosisDialog does with the extra one ticked */
	private static Diagnoses diagnose(File f) {
		Diagnoses d = new Diagnoses(new ADiagnosis[] { new BasicDiagnosis(app, f), new BlackMIDIDiagnosis(app, f) });
		assertTimeoutPreemptively(Duration.ofSeconds(10), d::runAll);
		return d;
	}

	private static Map<String, String> fields(ADiagnosis d) {
		Map<String, String> m = new HashMap<>();
		for (DiagnosisField f : d.getFields())
			m.put(((DiagnosisField.KeyValue) f).name, ((DiagnosisField.KeyValue) f).getValue());
		return m;
	}

	@Test
	void goodFileGivesItsCounts() throws Exception {
		for (File f : new File[] { write(new File(dir, "song.mid"), song()), zip(new File(dir, "song.zip"), "song.mid", song()) }) {
			Diagnoses d = diagnose(f);
			assertNull(d.getError(), f.getName());
			Map<String, String> basic = fields(d.getDiagnosis(0));
			assertEquals("3", basic.get("notes"));
			assertEquals("3", basic.get("tracks"));
			assertEquals("480", basic.get("resolution"));
			assertEquals(List.of(), d.getDiagnosis(0).getWarnings());
			assertEquals("3", fields(d.getDiagnosis(1)).get("nps"));
		}
	}

	@Test
	void malformedFilesGiveTheirKeys() throws Exception {
		byte[] track = bytes(0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0);
		// The header claims 256 bytes, more than the whole file
		Diagnoses d = diagnose(zip(new File(dir, "header.zip"), "a.mid", smf(256, 96, track)));
		assertEquals("diagnosis.BasicDiagnosis.error.eos", d.getError().getMessage());

		byte[] lowAndExtra = smf(96, track);
		d = diagnose(write(new File(dir, "extra.mid"), Arrays.copyOf(lowAndExtra, lowAndExtra.length + 5)));
		assertNull(d.getError());
		assertEquals(List.of("diagnosis.BasicDiagnosis.warning.lowResolution", "diagnosis.BasicDiagnosis.warning.extraDataInFile"),
				d.getDiagnosis(0).getWarnings().stream().map(w -> w.name).toList());
	}

	@Test
	void sysexAndTrackSizesCount() throws Exception {
		// A sysex before a note in the largest track (its body read as delta times puts that note a
		// second late), then tracks of 12 and 4 bytes; two memory slots
		app.getConfig().midi.loaderThreads = 2;
		Diagnoses d = diagnose(write(new File(dir, "sysex.mid"), smf(96,
				bytes(0, 0xF0, 5, 0x7E, 0x7F, 0x09, 0x01, 0xF7, 0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0),
				bytes(0, 0x90, 64, 100, 0x60, 0x80, 64, 0, 0, 0xFF, 0x2F, 0), bytes(0, 0xFF, 0x2F, 0))));
		assertNull(d.getError());
		// Two notes of 43 bytes and the two largest tracks, 20 and 12 bytes
		assertEquals("118B", fields(d.getDiagnosis(0)).get("memory"));
		assertEquals("2", fields(d.getDiagnosis(1)).get("nps"));
	}

	/** The labels within the container that show the text */
	private static List<JLabel> labels(Container c, String text) {
		List<JLabel> found = new ArrayList<>();
		// The test never matches, so find walks the whole tree
		find(c, JLabel.class, l -> {
			if (text.equals(l.getText())) found.add(l);
			return false;
		});
		return found;
	}

	@Test
	void panelShowsEachWarningAndErrorOnceAndATimeLeft() throws Exception {
		LanguageLoader.loadDefaultLanguageInto(app.lang);
		// The panel's own calls, as the dialog's timer makes them
		DiagnosisPanel view = new DiagnosisPanel(app);
		Method set = DiagnosisPanel.class.getDeclaredMethod("setDiagnoses", Diagnoses.class), update = DiagnosisPanel.class.getDeclaredMethod("update");
		set.setAccessible(true);
		update.setAccessible(true);
		Field panelField = DiagnosisPanel.class.getDeclaredField("panel");
		panelField.setAccessible(true);
		JPanel panel = (JPanel) panelField.get(view);

		// Updates go on after the run has ended, here without the extra diagnosis
		byte[] lowAndExtra = smf(96, bytes(0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0));
		Diagnoses basic = new Diagnoses(new ADiagnosis[] { new BasicDiagnosis(app, write(new File(dir, "two.mid"), Arrays.copyOf(lowAndExtra, lowAndExtra.length + 5))) });
		basic.runAll();
		set.invoke(view, basic);
		update.invoke(view);
		update.invoke(view);
		for (String w : List.of("lowResolution", "extraDataInFile")) {
			List<JLabel> titles = labels(panel, app.lang.get("diagnosis.BasicDiagnosis.warning." + w));
			assertEquals(1, titles.size(), w);
			// Icon, title and description each take their own place
			Container row = titles.get(0).getParent();
			row.setSize(600, 200);
			row.doLayout();
			assertTrue(row.getComponent(0).getX() < row.getComponent(1).getX() && row.getComponent(1).getY() < row.getComponent(2).getY(), w);
		}

		set.invoke(view, diagnose(zip(new File(dir, "bad.zip"), "a.mid", smf(256, 96, bytes(0, 0xFF, 0x2F, 0)))));
		update.invoke(view);
		update.invoke(view);
		assertEquals(1, labels(panel, app.lang.get("diagnosis.BasicDiagnosis.error.eos")).size());

		// A diagnosis still at progress 0 just after it started
		CountDownLatch release = new CountDownLatch(1);
		Diagnoses d = new Diagnoses(new ADiagnosis[] { new ADiagnosis(app, null) {
			public void run() throws Exception { release.await(); }
			public void stop() {}
			public double getProgress() { return 0; }
		} });
		Thread run = new Thread(d::runAll);
		run.start();
		until(d::isRunning);
		set.invoke(view, d);
		update.invoke(view);
		Thread.sleep(20);
		update.invoke(view);
		String status = ((JLabel) panel.getComponent(1)).getText();
		release.countDown();
		run.join();
		assertFalse(status.contains("-"), status);
	}
}
