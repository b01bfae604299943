package talnerix.MIDIPlayer.midi.events;

/**
 * Event tied to a track index and MIDI channel; the track number can be reassigned after creation
 * while the channel is fixed.
 */
public class TrackEvent extends MIDIEvent {
	public int track;
	public final byte channel;
	
	public TrackEvent(int track, byte channel, long tick) {
		super(tick);
		this.track = track;
		this.channel = channel;
	}
}
