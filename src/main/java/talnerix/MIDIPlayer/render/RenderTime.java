/*
 * Mutable playback position holding tick, elapsed ms, current bpm and the index of the tempo entry
 * in effect. reset() returns to tick 0 at 120 BPM, reset(false) does the same but keeps ms, and
 * reset(RenderTime) copies another position field by field.
 */
package talnerix.MIDIPlayer.render;

public class RenderTime {
	/**
	 * MIDI Tick
	 */
	public long tick;
	public double ms;
	public double bpm;
	public int bpmIdx;
	
	public void reset() {
		reset(true);
	}
	public void reset(boolean resetTime) {
		this.tick = 0;
		if (resetTime) this.ms = 0;
		// 120 BPM is the MIDI default tempo when no tempo event has been seen yet.
		this.bpm = 120;
		this.bpmIdx = 0;
	}
	public void reset(RenderTime another) {
		this.tick = another.tick;
		this.ms = another.ms;
		this.bpm = another.bpm;
		this.bpmIdx = another.bpmIdx;
	}
}
