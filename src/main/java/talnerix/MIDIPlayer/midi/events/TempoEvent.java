package talnerix.MIDIPlayer.midi.events;

/**
 * Tempo change at a tick, holding the tempo in beats per minute as a double.
 */
public class TempoEvent extends MIDIEvent {
	public final double bpm;

	public TempoEvent(long tick, double bpm) {
		super(tick);
		this.bpm = bpm;
	}
}
