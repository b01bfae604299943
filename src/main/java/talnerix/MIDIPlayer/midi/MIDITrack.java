package talnerix.MIDIPlayer.midi;

import java.awt.Color;
import java.util.ArrayList;

import talnerix.MIDIPlayer.midi.events.MIDIMessageEvent;
import talnerix.MIDIPlayer.midi.events.NoteEvent;

/**
 * Part of a {@link MIDISequence}, contains notes and messages inside of it.
 */
public class MIDITrack {
	
	/** Color of this track's notes */
	public Color color;
	/** This track's notes. */
	public ArrayList<NoteEvent> notes;
	/** This track's messages. */
	public ArrayList<MIDIMessageEvent> messages;
	
	public MIDITrack() {
		this.notes = new ArrayList<>();
		this.messages = new ArrayList<>();
	}

}
