/*
 * Warning entry a diagnosis reports: name is a language-pack key printed by createSummaryText, and
 * descFormat holds format arguments kept alongside it.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

public class DiagnosisMessage {
	public final String name;
	public final Object[] descFormat;
	public DiagnosisMessage(String name, Object... descFormat) {
		this.name = name;
		this.descFormat = descFormat;
	}
}
