/*
 * Checked exception whose message is a language-pack key rather than display text;
 * getFormattedMessage looks up that key plus ".desc" and fills in the stored format arguments,
 * e.g. "diagnosis.oom" is shown through "diagnosis.oom.desc".
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import talnerix.MIDIPlayer.app.LanguagePack;

public class DiagnosisException extends Exception {
	private final Object[] msgFormat;
	public DiagnosisException(String msg, Object... msgFormat) {
		super(msg);
		this.msgFormat = msgFormat;
	}
	public DiagnosisException(String msg, Throwable cause, Object... msgFormat) {
		super(msg, cause);
		this.msgFormat = msgFormat;
	}
    public String getFormattedMessage(LanguagePack lang) {
        return lang.get(getMessage() + ".desc", msgFormat);
    }
}
