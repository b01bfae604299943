package talnerix.MIDIPlayer.render;

import talnerix.MIDIPlayer.midi.MIDITrack;

/**
 * Per-track read cursors into the track's events.
 */
public class RenderTrack {
	public final MIDITrack track;
	/**
	 * The next NoteEvent index to be rendered.
	 */
	public int noteIdx;
	/**
	 * The next NoteEvent index to be rendered for bar-calculation.
	 */
	public int noteIdxBar;
	public int messageIdx;
	
	public RenderTrack(MIDITrack track) {
		this.track = track;
	}
	
	/**
	 * Rewinds all three cursors to the first event.
	 */
	public void resetIndex() {
		this.noteIdx = 0;
		this.noteIdxBar = 0;
		this.messageIdx = 0;
	}
}
