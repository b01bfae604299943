/*
 * Validates a MIDI file, or the first MIDI entry of a zip, in one sequential pass. It fills fields
 * for size, resolution, track count, note count, estimated memory, duration and tempo range. run
 * reads the header, then calls readTrack once per track, and readTrack loops readEvent until the
 * track's declared end or an end-of-track meta event. Events only update note-on counters, the
 * running tick and the tempo list. Minor issues add warnings, while structural problems end the
 * run with a DiagnosisException; the stream is closed and isRunning cleared on every exit.
 */
package talnerix.MIDIPlayer.midi.diagnosis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.SavedInputStream;
import talnerix.MIDIPlayer.midi.events.MIDIEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;

public class BasicDiagnosis extends ADiagnosis {
	
	/**
	 * Opened by run and read by getProgress, which can be called while run is working.
	 */
	private SavedInputStream pis;
	
	/**
	 * Status of the previous event, reused when running status omits the status byte; readTrack
	 * does not reset it between tracks.
	 */
	private int lastStatus;
	
	/**
	 * Counts of sounding note-ons per channel and key, cleared per track; noteoff counts a note
	 * only when a matching count is above zero.
	 */
	private final int[][] noteons = new int[16][128];
	
	/**
	 * Set by the end-of-track meta event so readTrack stops reading before the declared end.
	 */
	private boolean reachedEoT;
	
	/**
	 * Keeps the unexpectedStatusByte warning to at most one per instance.
	 */
	private boolean foundUnexpectedStatusByte;
	
	// stats
	private long notes;
	
	private long memory;
	
	/**
	 * One-based indices of tracks whose declared length exceeds Integer.MAX_VALUE - 8; all are
	 * reported together after parsing.
	 */
	private final ArrayList<Integer> tracksHuge = new ArrayList<>(1);
	
	// working
	private long[] trackSizes;
	
	/**
	 * Absolute tick of the current event within the current track, summed from delta times.
	 */
	private long length;
	
	/**
	 * Used only as a container for resolution, tempos and length, from which the duration is
	 * computed.
	 */
	private MIDISequence seq;
	
	
	/**
	 * Field initializers run after the ADiagnosis constructor, so the fields list already exists;
	 * fields are registered in declaration order.
	 */
	private final DiagnosisField.FileSize fFilesize = createField("filesize", DiagnosisField.FileSize.class);
	
	private final DiagnosisField.Long fResolution = createField("resolution", DiagnosisField.Long.class);
	
	private final DiagnosisField.Long fTracks = createField("tracks", DiagnosisField.Long.class);
	
	private final DiagnosisField.Long fNotes = createField("notes", DiagnosisField.Long.class);
	
	private final DiagnosisField.FileSize fMemory = createField("memory", DiagnosisField.FileSize.class);
	
	private final DiagnosisField.Duration fDuration = createField("duration", DiagnosisField.Duration.class);
	
	private final DiagnosisField.Double fTempo = createField("tempo", DiagnosisField.Double.class);
	
	
	public BasicDiagnosis(MIDIPlayerApp app, File file) {
		super(app, file);
	}
	
	@Override
	public void run() throws IOException, DiagnosisException {
		if (!file.isFile())
			throwDiagnosisError("invalidFile");
		
		isRunning = true;
		
		fFilesize.setValue(file.length());
		
		// initialize
		
		trackSizes = new long[app.getConfig().midi.loaderThreads == 0 ?
				Runtime.getRuntime().availableProcessors() :
				Math.max(1, app.getConfig().midi.loaderThreads)];
		// Created fresh per run so tempos and length come only from this file.
		seq = new MIDISequence(null);
		
		try {
			// open file
			if ("zip".equalsIgnoreCase(Utils.getExtension(file.getName()))) {
				ZipInputStream zis = new ZipInputStream(new FileInputStream(file), StandardCharsets.ISO_8859_1);
				ZipEntry ent = null;
				try {
					ent = Utils.findFirstMIDIFile(zis);
				} catch (IllegalArgumentException e) { // malformed entry name
					throwDiagnosisError("malformedZipEntryName");
				} finally {
					if (ent == null) // no stream takes the zip over
						zis.close();
				}
				if (ent == null)
					throwDiagnosisError("noMIDIInZip");
				
				// The entry's reported size becomes the stream total for progress and for the
				// extra-data check.
				pis = new SavedInputStream(new BufferedInputStream(zis), ent.getSize());
			} else {
				pis = new SavedInputStream(new BufferedInputStream(new FileInputStream(file)), file.length());
			}
			
			// read header
			byte[] header = AbstractMIDILoader.read(pis, 4);
			if (!"MThd".equals(new String(header)))
				throwDiagnosisError("invalidMIDIHeader");
			
			int headerSize = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 4));
			// The declared header length is honoured: bytes beyond the six standard ones are
			// skipped below, so the first track chunk lines up even with a longer header.
			long posHeaderEnd = pis.getPosition() + headerSize;
			
			int format = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 2)); // MIDI format
			// Format 2 (independent sequences) is rejected; only single-track and simultaneous
			// multi-track files pass.
			if (format != 0 && format != 1)
				throwDiagnosisError("unsupportedFormat", format);
			
			int tracks = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 2));
			
			int resolution = AbstractMIDILoader.toInt(AbstractMIDILoader.read(pis, 2));
			if (resolution < 480)
				addWarning("lowResolution", 480);
			
			seq.resolution = resolution;
			
			if (pis.getPosition() < posHeaderEnd)
				pis.skip(posHeaderEnd - pis.getPosition()); // extra header data
			
			fTracks.setValue(Long.valueOf(tracks));
			fResolution.setValue(Long.valueOf(resolution));
			fNotes.setValue(Long.valueOf(0L));
			
			// read tracks
			
			for (int i = 0; isRunning && i < tracks; i++) {
				// The loop checks isRunning, so stop ends parsing between tracks; post-processing
				// still runs on the tracks read so far.
				readTrack(i);
			}
			
			// extra data
			if (pis.getPosition() < pis.getSize()) {
				// Bytes left after the last declared track only warn; the count is formatted with
				// digit grouping.
				addWarning("extraDataInFile",
						Utils.dfComma.format(pis.getSize() - pis.getPosition()));
			}
			
			// post process
			
			// sort (Java's algorithm is timsort, a stable sort)
			seq.tempos.sort(AbstractMIDILoader.comparatorEventTick);
			
			// summarize tempo stats
			if (seq.tempos.isEmpty()) { // no tempo
				// With no tempo events the range is the MIDI default of 120 BPM.
				fTempo.setValue(Double.valueOf(120.0), Double.valueOf(120.0));
			} else if (seq.tempos.size() == 1) {
				double bpm = seq.tempos.get(0).bpm;
				fTempo.setValue(Double.valueOf(bpm), Double.valueOf(bpm));
			} else {
				DoubleSummaryStatistics s = seq.tempos.stream().map(tempo -> tempo.bpm)
						.collect(Collectors.summarizingDouble(Double::doubleValue));
				fTempo.setValue(Double.valueOf(s.getMin()), Double.valueOf(s.getMax()));
			}
			
			// check infinity
			for (TempoEvent t : seq.tempos) {
				// A tempo of 0 microseconds gives 60,000,000 / 0 = infinity; this check runs after
				// the tempo range field was already set.
				if (!Double.isFinite(t.bpm))
					throwDiagnosisError("infinityTempo");
			}
			
			// Duration follows from the resolution, the sorted tempos and the longest track length
			// in ticks.
			fDuration.setValue(Long.valueOf((long) seq.calcLengthMilliseconds()));
			
			if (!tracksHuge.isEmpty()) // reports huge tracks after all tracks are read
				throwDiagnosisError("hugeTrack",
						tracksHuge.stream().map(String::valueOf).collect(Collectors.joining(", ")));
			
			// finished
			
			for (int i = 0; i < trackSizes.length; i++)
				memory += trackSizes[i];
			// memory holds 43 bytes per matched note plus the largest track sizes, one per loader
			// thread slot.
			fMemory.setValue(Long.valueOf(memory));
		} catch (IOException ex) {
			// An IOException after a read past the end of the stream becomes the eos diagnosis
			// error; other I/O errors are rethrown.
			if (pis != null && pis.didReadAfterEos()) // end of stream
				throwDiagnosisError("eos");
			
			throw ex;
		} finally {
			if (pis != null)
				pis.close();
			
			// Cleared so a later run on this instance does not report earlier tracks.
			tracksHuge.clear();
			
			isRunning = false;
		}
	}
	
	/**
	 * Reads one MTrk chunk and checks that event parsing consumed exactly the declared number of
	 * bytes.
	 */
	private void readTrack(int idx) throws IOException, DiagnosisException {
		byte[] header = AbstractMIDILoader.read(pis, 4); // track header
		if (!"MTrk".equals(new String(header)))
			throwDiagnosisError("invalidTrackHeader", idx + 1);
		
		// reset statuses
		for (int i = 0; i < noteons.length; i++)
			Arrays.fill(noteons[i], 0);
		
		long trackLength = AbstractMIDILoader.toLong(AbstractMIDILoader.read(pis, 4)); // track size
		// 2147483639 is 2147483647 - 8; the track is still read, but the run fails at the end.
		if (trackLength > 2147483639L) // >int32max - 8
			tracksHuge.add(idx + 1);
		
		// memory
		long trackSizeSmallest = Long.MAX_VALUE;
		// Picks a slot: the first empty one, otherwise the smallest stored size. With slots 100
		// and 50 and a track of 70, slot 1 becomes 70, keeping 100 and 70; a track of 30 is
		// dropped.
		int trackSizeSmallestIdx = 0;
		for (int i = 0; i < trackSizes.length; i++) {
			if (trackSizes[i] == 0) { // track store not filled yet
				trackSizeSmallestIdx = i;
				break;
			} else if (trackSizes[i] < trackSizeSmallest) {
				trackSizeSmallest = trackSizes[i];
				trackSizeSmallestIdx = i;
			}
		}
		if (trackLength > trackSizes[trackSizeSmallestIdx]) // keeps the largest tracks
			trackSizes[trackSizeSmallestIdx] = trackLength;
		
		long posTrackStart = pis.getPosition();
		long posTrackEnd = pis.getPosition() + trackLength;
		
		reachedEoT = false;
		length = 0L;
		
		// read events
		
		while (pis.getPosition() < posTrackEnd && !reachedEoT)
			readEvent();
		
		// Both an early end-of-track and reading past the declared size land here; the message
		// gives the declared and actual byte counts.
		if (pis.getPosition() != posTrackEnd) {
			throwDiagnosisError("trackSizeMismatch", idx + 1, Utils.dfComma.format(trackLength),
					Utils.dfComma.format(pis.getPosition() - posTrackStart));
		}
		
		// The sequence length is the longest track in ticks.
		if (length > seq.getLength())
			seq.setLength(length);
	}
	
	private void readEvent() throws IOException {
		// The delta time comes first and is added before the event is read, so tempo events get
		// their absolute tick.
		length += AbstractMIDILoader.readVariableLengthValue(pis);
		
		// The one-byte mark lets a data byte be pushed back when running status applies.
		pis.mark(1);
		int status = pis.read() & 0xff;
		if ((status & 0x80) == 0) { // running status
			status = lastStatus; // use same status as before
			pis.reset();
		}
		lastStatus = status;
		
		if (status == 0xff) { // meta event
			int type = pis.read() & 0xff;
			int len = (int) AbstractMIDILoader.readVariableLengthValue(pis);
			if (type == MIDIEvent.END_OF_TRACK) { // eot
				reachedEoT = true;
			} else if (type == MIDIEvent.TEMPO) { // tempo change
				// Tempo bytes are microseconds per quarter note, for example 500,000 gives
				// 60,000,000 / 500,000 = 120 BPM.
				long mcsec = AbstractMIDILoader.toLong(AbstractMIDILoader.read(pis, len));
				seq.tempos.add(new TempoEvent(length, 60_000_000.0 / mcsec));
			} else {
				AbstractMIDILoader.read(pis, len);
			}
		} else if (status >= 0x80 && status <= 0xef) { // midi event
			int data1 = readDataByte(); // note
			
			int data2 = 0;
			byte ch = (byte) (status & 0xf);
			// Program change (0xC0-0xCF) and channel pressure (0xD0-0xDF) carry one data byte; the
			// other channel messages carry two.
			if (status < 0xc0 || status > 0xdf) // velocity (dynamics)
				data2 = readDataByte();
			
			if (status <= 0x8f) { // note off
				noteoff(ch, data1);
			} else if (status <= 0x9f) { // note on
				if (data2 == 0) { // note on with 0 velocity means note off
					noteoff(ch, data1);
				} else if (data1 < noteons[ch].length) {
					// increment if note is within range of array (0-127)
					noteons[ch][data1]++;
				}
			} else if (status >= 0xb0 && status <= 0xbf) { // control change
				// After Mono Mode with value 0, a following byte 4 is consumed; any other byte is
				// pushed back and read as the next delta.
				if (data1 == 0x7e && data2 == 0) { // Mono Mode
					pis.mark(1);
					if ((pis.read() & 0xff) != 4) // unexpected data
						pis.reset();
				}
			}
		} else if (status == 0xf0 || status == 0xf7) { // sysex
			// Sysex is skipped by its variable-length size; other system statuses read nothing
			// more.
			AbstractMIDILoader.read(pis, (int) AbstractMIDILoader.readVariableLengthValue(pis));
		}
	}
	
	private int readDataByte() throws IOException {
		int b = pis.read() & 0xff;
		// The byte is returned anyway, so a key of 128 or more reaches the range checks below.
		if (!foundUnexpectedStatusByte && (b & 0x80) != 0) {
			foundUnexpectedStatusByte = true;
			addWarning("unexpectedStatusByte");
		}
		return b;
	}
	
	private void noteoff(byte ch, int note) {
		// Data bytes with the high bit set give keys 128-255, which fall outside the 128-entry
		// array.
		if (note < noteons[ch].length) { // ignore note 128-255
			if (noteons[ch][note] > 0) { // ignore if note does not exist
				noteons[ch][note]--;
				
				// stats
				notes++;
				// Each matched note is counted as 43 bytes, and the fields are updated at once so
				// a display can follow progress.
				memory += 43;
				fNotes.setValue(notes);
				fMemory.setValue(memory);
			}
		}
	}
	
	
	@Override
	public void stop() {
		isRunning = false;
	}
	
	@Override
	public double getProgress() {
		// Zero until run opens the stream.
		return pis == null ? 0.0 : pis.getProgress();
	}
}
