package talnerix.MIDIPlayer.midi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import talnerix.MIDIPlayer.midi.events.TempoEvent;

/**
 * A MIDI sequence with lots of Notes and Messages inside it.
 */
public class MIDISequence {
	
	/** This sequence's name. May be the name of the file */
	public final String name;
	/** This sequence's notes represented as a list of tracks. The list may not be sorted because of the loader's multithreadness. */
	public final ArrayList<MIDITrack> tracks;
	/** This sequence's tempos. The list will be sorted in ascending order. */
	public final ArrayList<TempoEvent> tempos;
	/** The resolution of this sequence in ticks per quarter */
	public int resolution;
	/** How many note tracks there is. This value is basically the number of {@link MIDITrack}s excluding null and empty. */
	public int noteTrackCount;
	
	long notes;
	long length;
	
	/** Call {@link #MIDISequence(String)} with "Unnamed" as <code>name</code> parameter */
	public MIDISequence() {
		this("Unnamed");
	}

	/** @param name This sequence's name */
	public MIDISequence(final String name) {
		this.name = name;
		this.tracks = new ArrayList<>();
		this.tempos = new ArrayList<>();
	}

	/**
	 * Calculates the amount of audio frames it takes to get to the given tick.
	 * <i>Note: tempo events are expected to be already sorted as it should be when saved in {@link #tempos}</i>
	 * @param tick the tick to be at
	 * @param frequency the audio frame rate of playing this song
	 * @return how many audio frames away from the beginning
	 */
	public int getAudioPosition(final long tick, final int frequency) {
		float time = 0;
		final float r = this.resolution;
		double bpm = 120;
		long tickLast = 0;
		for(int i=0; i<this.tempos.size(); i++) {
			TempoEvent e = this.tempos.get(i);
			if(tick <= e.tick) break;
			time += frequency * (60D / bpm) * ((e.tick-tickLast) / r);
			bpm = e.bpm;
			tickLast = e.tick;
		}
		return (int)(time + frequency * (60D / bpm) * ((tick-tickLast) / r));
	}

	/** @return how many notes there are on this sequence */
	public long getNotes() {
		return this.notes;
	}

	/** @return last tick position of this sequence. */
	public long getLength() {
		return this.length;
	}

	/** Sets the time length of this sequence. <b>DO NOT CALL THIS METHOD UNLESS YOU ARE ON THE LOADER CODE!</b> */
	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * Calculates the length of the MIDI file by getting all tempos.
	 * @return MIDI length in milliseconds
	 */
	public double calcLengthMilliseconds() {
		double msTotal = 0;
		long tick = 0;
		double bpm = 120;
		for(int i=0; i<this.tempos.size(); i++) {
			TempoEvent t = this.tempos.get(i);
			msTotal += (60000/bpm) * (t.tick - tick) / this.resolution;
			tick = t.tick;
			bpm = t.bpm;
		}
		return msTotal + ((60000/bpm) * (this.length - tick) / this.resolution);
	}

	/** Reads bytes from given input stream when the exact <code> size </code> of byte array is needed */
	public static byte[] read(final InputStream is, final int size) throws IOException {
		final byte[] bytes = new byte[size];
		is.read(bytes);
		return bytes;
	}

	/** Reads a variable length value from MIDI */
	public static long readVariableLengthValue(final InputStream is) throws IOException {
		long value = 0;
		byte b;
		do {
			value = (value << 7) | ((b = (byte) is.read()) & 0x7F);
		} while((b & 0x80) != 0); // Reads until MSB doesn't exist in a byte
		return value;
	}

	/** Interprets given byte array as an int (BigEndian) */
	public static int toInt(final byte[] bytes) {
		int res = 0;
		for(final byte b : bytes) res = (res << 8) | (b & 0xFF);
		return res;
	}

	/** Interprets given byte array as a long (BigEndian) */
	public static long toLong(final byte[] bytes) {
		long res = 0;
		for(final byte b : bytes) res = (res << 8) | (b & 0xFF);
		return res;
	}

}
