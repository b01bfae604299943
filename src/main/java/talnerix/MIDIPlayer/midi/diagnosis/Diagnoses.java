/*
 * Runs a fixed array of ADiagnosis steps in order on the calling thread, records which step is
 * active, when the run began and what failure ended it, then turns the results into a localized
 * text summary. runAll blocks until every step finishes, one throws, or stop clears the running
 * flag from another thread. The current step and its index are written under the object's lock, so
 * getDiagnosisRunning and getDiagnosisRunningIdx read them as a matching pair. createSummaryText
 * reads the error and each step's warnings and fields as they are at the moment it is called.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import talnerix.MIDIPlayer.app.LanguagePack;

public class Diagnoses {
	private final ADiagnosis[] diagnoses;
	private int diagnosisIdx;
	private ADiagnosis diagnosisRunning;
	/**
	 * Volatile because stop() and isRunning() may be called from a thread other than the one
	 * inside runAll.
	 */
	private volatile boolean isRunning;
	private long timeStarted;
	private DiagnosisException error;
    private boolean isDiagnosisException;
	
	public Diagnoses(ADiagnosis[] diagnoses) {
		this.diagnoses = diagnoses;
	}
	
	public void runAll() {
		isRunning = true;
		this.error = null;
		this.timeStarted = System.currentTimeMillis();
		ADiagnosis d;
		try {
			// The flag is checked before each step, so stop() prevents the next step from
			// starting; the current step ends early only if its own stop() honours the request.
			for(int i = 0; i < diagnoses.length && isRunning; i++) {
				d = diagnoses[i];
				synchronized(this) {
					diagnosisRunning = d;
					diagnosisIdx = i;
				}
				
				d.run();
			}
		} catch (OutOfMemoryError ex) {
			System.err.println("Diagnosis Out of Memory!");
			error = new DiagnosisException("diagnosis.oom", ex);
            isDiagnosisException = false;
		} catch (DiagnosisException ex) {
			// A DiagnosisException thrown by a step is kept as is and flagged, so callers can tell
			// it carries the step's own message key and format arguments.
			error = ex;
            isDiagnosisException = true;
		} catch (Exception ex) {
			error = new DiagnosisException("diagnosis.error", ex);
            isDiagnosisException = false;
		} finally {
			// Runs on every exit path, including an Error not caught above.
			isRunning = false;
		}
	}
	
	/**
	 * Stops the current step, then clears the flag; it is synchronized so it sees the step that
	 * runAll last published under the same lock.
	 */
	public synchronized void stop() {
        if (diagnosisRunning != null)
            diagnosisRunning.stop();
        isRunning = false;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public int getDiagnosisCount() {
		return diagnoses.length;
	}
	
	public ADiagnosis getDiagnosis(int idx) {
		return diagnoses[idx];
	}
	
	/**
	 * @return The running Diagnosis index
	 */
	public synchronized int getDiagnosisRunningIdx() {
		return diagnosisIdx;
	}
	
	/**
	 * @return The running Diagnosis
	 */
	public synchronized ADiagnosis getDiagnosisRunning() {
		return diagnosisRunning;
	}
	
	/**
	 * @return The time (in ms) when the diagnosis is started.
	 */
	public long getTimeStarted() {
		return timeStarted;
	}
	
	public DiagnosisException getError() {
		return error;
	}

    public boolean hasDiagnosisException() {
        return isDiagnosisException;
    }
	
	/**
	 * Section headers and field labels are language-pack keys built from the step's simple class
	 * name, e.g. DummyDiagnosis with field "Bytes read" looks up "diagnosis.DummyDiagnosis" and
	 * "diagnosis.DummyDiagnosis.Bytes read".
	 */
	public String createSummaryText(LanguagePack lang) {
		StringBuilder sb = new StringBuilder();
		
		if (error != null) {
			sb.append("[!] ");
			sb.append(lang.get(error.getMessage()));
			sb.append("\n\n");
		}
		
		for (int i = 0; i < diagnoses.length; i++) {
			final ADiagnosis d = diagnoses[i];
			final String dClass = d.getClass().getSimpleName();
			if (i != 0)
				sb.append("\n");
			
			sb.append(lang.get("diagnosis." + dClass));
			sb.append("\n");
			
			for (DiagnosisMessage msg : d.getWarnings()) {
				sb.append("[!] ");
				sb.append(lang.get(msg.name));
				sb.append("\n");
			}
			for (DiagnosisField f : d.getFields()) {
				// Only KeyValue fields have a name and string value to print; other kinds such as
				// LongList are skipped.
				if (!(f instanceof DiagnosisField.KeyValue))
					continue;
				final DiagnosisField.KeyValue kv = (DiagnosisField.KeyValue)f;
				sb.append(lang.get("diagnosis." + dClass + "." + kv.name));
				sb.append(": ");
				sb.append(kv.getValue());
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
}
