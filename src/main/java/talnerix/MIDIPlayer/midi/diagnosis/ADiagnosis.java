/*
 * Base class for file diagnoses. A subclass registers named result fields with createField and
 * fills them while run reads the file. Warnings and errors become message keys built from the
 * subclass's simple name. isRunning is volatile, so a stop request made from another thread is
 * seen by the run loop.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import java.io.File;
import java.util.ArrayList;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public abstract class ADiagnosis {
	
	protected final MIDIPlayerApp app;
	
	protected final File file;
	
	protected volatile boolean isRunning;
	
	private final ArrayList<DiagnosisMessage> warnings;
	
	private final ArrayList<DiagnosisField> fields;
	
	public ADiagnosis(MIDIPlayerApp app, File file) {
		this.app = app;
		this.file = file;
		this.warnings = new ArrayList<>();
		this.fields = new ArrayList<>(1);
	}
	
	/**
	 * Builds the field through its public constructor that takes the name. If reflection fails,
	 * this returns null and registers nothing.
	 */
	protected <T extends DiagnosisField> T createField(String name, Class<T> cls) {
		T field;
		try {
			field = cls.getConstructor(String.class).newInstance(name);
		} catch (ReflectiveOperationException e) {
			return null;
		}
		
		fields.add(field);
		return field;
	}
	
	
	public abstract void run() throws Exception;
	
	public abstract void stop();
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public abstract double getProgress();
	
	
	public ArrayList<DiagnosisField> getFields() {
		return fields;
	}
	
	public ArrayList<DiagnosisMessage> getWarnings() {
		return warnings;
	}
	
	protected void addWarning(String name, Object... params) {
		// The key includes the concrete class, so BasicDiagnosis with name lowResolution gives
		// diagnosis.BasicDiagnosis.warning.lowResolution.
		warnings.add(new DiagnosisMessage("diagnosis." + this.getClass().getSimpleName() +
				".warning." + name, params));
	}
	
	protected void throwDiagnosisError(String name, Object... params) throws DiagnosisException {
		throw new DiagnosisException("diagnosis." + this.getClass().getSimpleName() +
				".error." + name, params);
	}
}
