package talnerix.MIDIPlayer.midi.events;

/**
 * Note event on a track and channel with pitch, velocity and a gate length. gate stays mutable, y
 * and h are left at zero by the constructor for callers to fill, and toString shows note, gate and
 * velocity.
 */
public class NoteEvent extends TrackEvent {
	public final byte note;
	public int gate;
	public final byte vel;
	public int y, h;
	
	public NoteEvent(int track, byte channel, long tick, byte note, int gate, byte vel) {
		super(track, channel, tick);
		this.note = note;
		this.gate = gate;
		this.vel = vel;
	}
	
	@Override
	public String toString() {
		return "Note(" + note + ", " + gate + ", " + vel + ")";
	}
}
