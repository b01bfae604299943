/*
 * Base event stamped with a MIDI tick; the constants are standard MIDI meta-event type codes, and
 * tick is mutable so an event can be moved in time.
 */
package talnerix.MIDIPlayer.midi.events;

public class MIDIEvent {
	public static final byte TEMPO = 0x51;
	public static final byte END_OF_TRACK = 0x2f;
	public static final byte UNDEFINED_TEXT = 0x0a;
	
	public long tick;

	public MIDIEvent(long tick) {
		this.tick = tick;
	}
}
