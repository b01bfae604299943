/*
 * Simulates playback of a MIDI file tick by tick to measure note density and overlapping notes.
 * run first scans only chunk headers to record each track's byte range and closes that stream.
 * runSequence then opens one stream per track, advances a shared tick counter and lets each track
 * read the events due at that tick. Note-ons land in a 1000-slot ring indexed by elapsed
 * milliseconds, and the ring's sum gives the notes in the last second; the peak, a graph per
 * sixteenth note and overlap counts are published through the fields. Tempo is shared, so a tempo
 * event in any track changes timing for all.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;
import talnerix.MIDIPlayer.midi.ProgressInputStream;
import talnerix.MIDIPlayer.midi.SavedInputStream;
import talnerix.MIDIPlayer.midi.events.MIDIEvent;

public class BlackMIDIDiagnosis extends ADiagnosis {
	
	private int resolution;
	
	private boolean isZip;
	
	private SavedInputStream pis;
	
	private Track[] tracks;
	
	/**
	 * -1 while headers are scanned, which getProgress reports as indeterminate.
	 */
	private long tick = -1L;
	
	private double time; // milliseconds
	
	private double bpm;
	
	private final int[][] noteonsGlobal = new int[16][128];
	
	/**
	 * Ring of note-on counts, one slot per millisecond, at index time mod 1000.
	 */
	private final long[] nps = new long[1000];
	
	private long npsMax;
	
	/**
	 * Peak within the current sixteenth-note section, appended to npsList and reset at each
	 * section boundary.
	 */
	private long npsMaxInSection;
	
	/**
	 * Counts note-ons of a key that the same track already holds.
	 */
	private OverlapGraph overlap = new OverlapGraph(); // per track
	
	/**
	 * Counts note-ons of a key held by any track.
	 */
	private OverlapGraph overlapStream = new OverlapGraph(); // per stream
	
	
	private final ArrayList<Long> npsList = new ArrayList<>(1000);
	
	
	private final DiagnosisField.Long fNps;
	
	private final DiagnosisField.LongList fNpsGraph;
	
	private final DiagnosisField.Long fOverlap;
	
	
	public BlackMIDIDiagnosis(MIDIPlayerApp app, File file) {
		super(app, file);
		
		// Only nps and overlap are registered; the graphs hang off them as additional fields.
		fNps = createField("nps", DiagnosisField.Long.class);
		fNpsGraph = new DiagnosisField.LongList();
		fNpsGraph.setValue(npsList);
		fNps.additionalFields.add(fNpsGraph);
		
		fOverlap = createField("overlap", DiagnosisField.Long.class);
		fOverlap.additionalFields.add(overlap.field);
		fOverlap.additionalFields.add(overlapStream.field);
	}
	
	@Override
	public void run() throws IOException {
		isRunning = true;
		
		// Reset so progress reads as indeterminate during the header scan.
		tick = -1L;
		fNps.setValue(Long.valueOf(0L));
		
		fOverlap.setValue(Long.valueOf(0L));
		
		try {
			isZip = "zip".equalsIgnoreCase(Utils.getExtension(file.getName()));
			
			pis = createStream();
			
			// read header
			pis.skip(4L); // MThd
			
			int headerSize = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 4));
			// Extra header bytes are skipped below so the track scan starts at the first chunk.
			long posHeaderEnd = pis.getPosition() + headerSize;
			
			pis.skip(2L); // MIDI format
			
			int tracks = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 2));
			resolution = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 2));
			
			if (pis.getPosition() < posHeaderEnd)
				pis.skip(posHeaderEnd - pis.getPosition()); // extra header data
			
			this.tracks = new Track[tracks];
			
			// read tracks
			
			for (int i = 0; isRunning && i < tracks; i++) {
				readTrack(i);
			}
			
			// Closed and nulled before playback so finally does not close it again; runSequence
			// opens its own streams.
			pis.close();
			pis = null;
			
			runSequence();
		} finally {
			if (pis != null)
				pis.close();
			
			// Warns only for overlaps within a track, not across tracks.
			if (overlap.total > 0L)
				addWarning("overlap");
			
			isRunning = false;
		}
	}
	
	/**
	 * Each call opens a fresh stream at the start of the file or of the first MIDI entry in the
	 * zip; runSequence calls it once per track.
	 */
	private SavedInputStream createStream() throws IOException {
		if (isZip) {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(file), StandardCharsets.ISO_8859_1);
			ZipEntry ent = null;
			try {
				ent = Utils.findFirstMIDIFile(zis);
			} finally {
				if (ent == null) // no stream takes the zip over
					zis.close();
			}
			
			// Math.max keeps the stream total positive when the entry size is -1 (unknown) or 0.
			return new SavedInputStream(new BufferedInputStream(zis),
					Math.max(1, ent.getSize()));
		} else {
			return new SavedInputStream(new BufferedInputStream(new FileInputStream(file)),
					file.length());
		}
	}
	
	/**
	 * Records the byte range of the track's data without parsing events; the MTrk tag is not
	 * checked.
	 */
	private void readTrack(int idx) throws IOException {
		pis.skip(4L); // MTrk
		
		int trackLength = (int) AbstractMIDILoader.toLong(AbstractMIDILoader.read(pis, 4)); // track size, int32
		long posDataStart = pis.getPosition();
		long posDataEnd = pis.getPosition() + trackLength;
		
		tracks[idx] = new Track(posDataStart, posDataEnd);
		
		// Skipping the data leaves the stream at the next chunk header.
		pis.skip(trackLength);
	}
	
	/**
	 * Resets the timing and counters, then steps every track in lockstep until none has events
	 * left or stop is called.
	 */
	private void runSequence() throws IOException {
		bpm = 120.0;
		time = 0.0;
		
		Arrays.fill(nps, 0L);
		npsMax = 0L;
		overlap.total = 0L;
		overlapStream.total = 0L;
		
		// msNps is the whole millisecond reached after the current tick, and msNpsLast is the one
		// before.
		long msNps = 0L;
		long msNpsLast = 0L;
		
		try {
			for (int i = 0; i < tracks.length; i++) {
				// Each track reads its own stream from its data start; the first delta is the
				// absolute tick of its first event.
				tracks[i].is = createStream();
				tracks[i].is.skip(tracks[i].trackPosStart);
				
				tracks[i].tickNext = AbstractMIDILoader.readVariableLengthValue(tracks[i].is);
			}
			
			// main loop
			
			tick = 0L;
			while (isRunning) {
				// debug info
				if (resolution > 0 && tick % resolution == 0L)
					System.out.print("\rTime: " + Utils.dfDecimal2.format(time / 1000.0)
							+ "s  BPM: " + Utils.dfDecimal2.format(bpm)
							+ "  Tick: " + tick);
				
				// Slots for each newly entered millisecond are zeroed so the ring covers only the
				// last 1000 ms; moving from 5 to 8 clears slots 6, 7 and 8, and a jump of 1000 or
				// more clears all.
				if (msNps != msNpsLast) { // 1 ms tick (new section)
					if (msNps - msNpsLast < nps.length) {
						for (long ms = msNpsLast + 1; ms <= msNps; ms++) {
							nps[(int) (ms % nps.length)] = 0L;
						}
					} else
						Arrays.fill(nps, 0L); // reset all
				}
				
				// update tracks
				boolean hasMoreEvents = false;
				for (int i = 0; i < tracks.length; i++) {
					Track t = tracks[i];
					if (t.tickNext != -1L) {
						hasMoreEvents = true;
						// readEvent advances tickNext, so events with delta 0 are all read at this
						// tick.
						while (tick == t.tickNext) // read all events with the same tick
							t.readEvent();
					}
				}
				
				// The tick on which the last track finishes is still counted and timed.
				if (!hasMoreEvents)
					isRunning = false;
				
				// calc nps
				long npsTotal = 0L;
				for (int i = 0; i < nps.length; i++)
					npsTotal += nps[i];
				
				if (npsTotal > npsMax) {
					npsMax = npsTotal;
					fNps.setValue(npsMax);
				}
				
				if (npsTotal > npsMaxInSection)
					npsMaxInSection = npsTotal;
				
				// The section is resolution/4 ticks, for example every 120 ticks at 480; Math.max
				// avoids a modulo by zero when resolution is below 4.
				if (tick % Math.max(1, resolution / 4) == 0L) { // 16th note
					npsList.add(Long.valueOf(npsMaxInSection));
					npsMaxInSection = 0;
					
					overlap.addSection();
					overlapStream.addSection();
				}
				
				// increment timer
				// calculate milliseconds per tick
				// 120 bpm = 2 beats per second
				//  60 bpm = 1 beat per second
				//  30 bpm = 1 beat per 2 seconds
				//  15 bpm = 1 beat per 4 seconds
				time += 60 * 1000 / bpm / resolution;
				// At 120 BPM and resolution 480 each tick adds 60000 / 120 / 480 ≈ 1.04 ms, so
				// msNps becomes 1 after the first tick.
				msNpsLast = msNps;
				msNps = (long) time;
				
				tick++;
			}
		} finally {
			// Ends the carriage-return status line.
			System.out.println();
			
			// Close errors are ignored so every stream is still closed.
			for (int i = 0; i < tracks.length; i++) {
				if (tracks[i].is != null)
					try {
						tracks[i].is.close();
					} catch (IOException e) {}
			}
			
			npsList.trimToSize();
			
			System.out.println("\nBlack MIDI diagnosis finished!");
		}
	}
	
	@Override
	public void stop() {
		isRunning = false;
	}
	
	@Override
	public double getProgress() {
		// Returned while the header scan runs.
		if (tick == -1L)
			return -1.0; // loading / indeterminate
		
		double progTotal = 0.0;
		// Averages each track's fraction of bytes consumed, so one finished track and one
		// half-read track give (1.0 + 0.5) / 2 = 0.75.
		for (int i = 0; i < tracks.length; i++) {
			if (tracks[i].is != null) {
				long pos = tracks[i].is.getPosition() - tracks[i].trackPosStart;
				long total = tracks[i].trackPosEnd - tracks[i].trackPosStart;
				progTotal += (double) pos / total;
			}
		}
		return progTotal / tracks.length;
	}
	
	
	private class Track {
		
		final long trackPosStart;
		
		final long trackPosEnd;
		
		ProgressInputStream is;
		
		/**
		 * Absolute tick of the next event, or -1 once the track is finished.
		 */
		long tickNext;
		
		int lastStatus;
		
		private final int[][] noteons = new int[16][128];
		
		Track(long trackPosStart, long trackPosEnd) {
			this.trackPosStart = trackPosStart;
			this.trackPosEnd = trackPosEnd;
		}
		
		void readEvent() throws IOException {
			is.mark(1);
			int status = is.read() & 0xff;
			if ((status & 0x80) == 0) { // running status
				status = lastStatus; // use same status as before
				is.reset();
			}
			lastStatus = status;
			
			if (status == 0xff) { // meta event
				int type = is.read() & 0xff;
				int len = (int) AbstractMIDILoader.readVariableLengthValue(is);
				if (type == MIDIEvent.TEMPO) { // tempo change
					// Updates the shared bpm, which changes the time step for every track from the
					// next tick on.
					bpm = 60_000_000.0 / AbstractMIDILoader.toLong(AbstractMIDILoader.read(is, len));
				} else if (type == MIDIEvent.END_OF_TRACK) { // eot
					tickNext = -1L;
					// Returning here means no further delta is read.
					return;
				} else
					is.skip(len);
			} else if (status >= 0x80 && status <= 0xef) { // midi event
				int data1 = is.read() & 0xff; // note
				
				int data2 = 0;
				byte ch = (byte) (status & 0xf);
				if (status < 0xc0 || status > 0xdf) // velocity (dynamics)
					data2 = is.read() & 0xff;
				
				if (status <= 0x8f) { // note off
					noteoff(ch, data1);
				} else if (status <= 0x9f) { // note on
					if (data2 == 0) { // note on with 0 velocity means note off
						noteoff(ch, data1);
					} else {
						noteon(ch, data1);
					}
				} else if (status >= 0xb0 && status <= 0xbf) { // control change
					if (data1 == 0x7e && data2 == 0) { // Mono Mode
						is.mark(1);
						if ((is.read() & 0xff) != 4) // unexpected data
							is.reset();
					}
				}
			} else if (status == 0xf0 || status == 0xf7) { // sysex
				is.skip(AbstractMIDILoader.readVariableLengthValue(is));
			}
			
			// tickNext becomes absolute by adding the delta. The end of the track's data marks the
			// track finished.
			if (is.getPosition() < trackPosEnd)
				tickNext += AbstractMIDILoader.readVariableLengthValue(is); // next tick
			else
				tickNext = -1L; // end
		}
		
		void noteon(byte ch, int note) {
			if (note < 0 || note >= noteons[ch].length) // ignore note 128-255
				return;
			
			// The same track already holds this key.
			if (noteons[ch][note] > 0) { // overlap
				overlap.increment();
				fOverlap.setPrimaryValue(overlap.total);
			}
			noteons[ch][note]++;
			
			if (noteonsGlobal[ch][note] > 0) { // overlap per stream
				overlapStream.increment();
				fOverlap.setSecondaryValue(overlapStream.total);
			}
			noteonsGlobal[ch][note]++;
			
			// The slot index is the current millisecond mod 1000; for example time 1234.6 goes to
			// slot 234.
			nps[(int) (time % nps.length)]++;
		}
		
		void noteoff(byte ch, int note) {
			if (note < 0 || note >= noteons[ch].length) // ignore note 128-255
				return;
			
			// Counts never drop below zero, so unmatched note-offs are ignored.
			if (noteons[ch][note] > 0)
				noteons[ch][note]--;
			
			if (noteonsGlobal[ch][note] > 0)
				noteonsGlobal[ch][note]--;
		}
	}
	
	/**
	 * Counts overlaps per section and in total; addSection appends the section count to the list
	 * shown by field.
	 */
	private class OverlapGraph {
		
		long section;
		
		long total;
		
		final ArrayList<Long> list = new ArrayList<>(1000);
		
		final DiagnosisField.LongList field = new DiagnosisField.LongList();
		
		public OverlapGraph() {
			field.setValue(list);
		}
		
		void increment() {
			section++;
			total++;
		}
		
		void addSection() {
			list.add(Long.valueOf(section));
			section = 0L;
		}
	}
}
