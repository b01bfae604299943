/*
 * Demonstration diagnosis that reads the file one byte at a time through ProgressInputStream,
 * publishing the running byte count and, with a chance of 1 in 10,000 per byte, a random number
 * followed by a 1 ms pause. stop only clears the flag checked before each byte, so run ends at the
 * next byte and closes the stream in finally. getProgress reports 0 until the stream exists.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import java.io.File;
import java.io.IOException;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.ProgressInputStream;

public class DummyDiagnosis extends ADiagnosis {
	private ProgressInputStream pis;
	private DiagnosisField.Long fBytesRead = createField("Bytes read", DiagnosisField.Long.class);
	private DiagnosisField.Double fRandomNumber = createField("Some random number", DiagnosisField.Double.class);
	
	public DummyDiagnosis(MIDIPlayerApp app, File file) {
		super(app, file);
	}

	@Override
	public void run() throws IOException {
		isRunning = true;
		
		try {
			pis = new ProgressInputStream(file);
			
			final long l = file.length();
			
			for (long i = 0; isRunning && i < l; i++) {
				pis.read();
				// Stores i + 1 so the count is 1 after the first byte and equals the file length
				// at the end.
				fBytesRead.setValue(i + 1);
				
				if (Math.random() >= 0.9999) {
					fRandomNumber.setValue(Math.random());
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			if (pis != null)
				pis.close();
			isRunning = false;
		}
	}

	@Override
	public void stop() {
		isRunning = false;
	}

	@Override
	public double getProgress() {
		return pis == null ? 0 : pis.getProgress();
	}

}
