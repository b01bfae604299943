package talnerix.MIDIPlayer.midi.events;

import javax.sound.midi.MidiMessage;

/**
 * Wraps a javax.sound.midi MidiMessage together with the tick it occurs at; the message reference
 * is fixed once built.
 */
public class MIDIMessageEvent extends MIDIEvent {
	public final MidiMessage message;
	
	public MIDIMessageEvent(long tick, MidiMessage message) {
		super(tick);
		this.message = message;
	}
}
