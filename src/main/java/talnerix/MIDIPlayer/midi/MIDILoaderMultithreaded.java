/*
 * Reads a Standard MIDI File header on the calling thread, then spreads track parsing over worker
 * threads. Workers claim track numbers from a shared atomic counter. Each worker holds the lock on
 * the shared file stream while it copies its whole track chunk into memory, so chunks are taken in
 * file order, and then parses that copy in parallel with the others. Each track is split into up
 * to 16 per-channel tracks, with note-ons paired to note-offs; tempos, sequence length and note
 * count are shared through locks or atomics. After joining all workers, load() rethrows the first
 * failure in thread order, flattens the channel tracks into the sequence, sorts tempos and numbers
 * the tracks that hold notes.
 */
package talnerix.MIDIPlayer.midi;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.midi.events.MIDIEvent;
import talnerix.MIDIPlayer.midi.events.MIDIMessageEvent;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;

/**
 * Multi-threaded MIDI File Loader.
 */
public class MIDILoaderMultithreaded extends AbstractMIDILoader {
	
	private final File file;
	/**
	 * Caps the worker count, together with the core count and the track count.
	 */
	private final int threadsMax;
	
	private ProgressInputStream pis;
	private MIDISequence seq;
	/**
	 * Cleared by stop() or by a worker that hit an IOException or OutOfMemoryError; each worker's
	 * event loop checks it before every event.
	 */
	private volatile boolean running;
	/**
	 * Value of the main progress bar once the file stream is closed: -1 for indeterminate, then a
	 * fraction while tracks are numbered, then 1.
	 */
	private double prog;
	
	private int trackCount;
	/**
	 * Next track number to claim; getAndIncrement gives each number to exactly one worker.
	 */
	private AtomicInteger trackIdx;
	private AtomicLong notes;
	private TrackLoadThread[] threads;
	/**
	 * Per-track channel arrays, appended in file order because the append happens under the stream
	 * lock.
	 */
	private ArrayList<MIDITrack[]> tracks;
	
	private class TrackLoadThread extends Thread implements Supplier<Double> {

		private int trackIdx;
		private int threadIdx;
		private Throwable endReason;
		private ProgressInputStream bais;
		private MIDITrack[] channels;
		private final Color[] colors = new Color[16];
		/**
		 * Note-ons waiting for their note-off; any still here when the track ends never reach a
		 * channel track.
		 */
		private ArrayList<NoteEvent> noteons = new ArrayList<>();

		public TrackLoadThread(int idx) {
			super("UMP MIDILoader subthread " + idx);
			this.threadIdx = idx;
		}
		
		@Override
		@SuppressWarnings("SynchronizeOnNonFinalField")
		public void run() {
			// The worker keeps claiming tracks until the counter passes trackCount, resetting
			// per-track state each time.
			while((this.trackIdx = MIDILoaderMultithreaded.this.trackIdx.getAndIncrement()) < trackCount) {
			printStatus("Loading track " + (this.trackIdx+1) + '/' + trackCount);
			this.noteons.clear();
			this.channels = new MIDITrack[16];
			Arrays.fill(this.colors, null);
			try {
				Timing.start("SyncStart");
				// Header, length and body are read under one lock, so each chunk is read whole
				// before the next worker starts; without it two workers could interleave bytes
				// from different chunks.
				synchronized(pis) {
					byte[] th = read(pis, 4);
					if(!"MTrk".equals(new String(th, StandardCharsets.UTF_8))) {
						// Returning ends this worker, so it claims no more tracks; load() rethrows
						// endReason after the join.
						this.endReason = new InvalidMIDIException("Track " + this.trackIdx + " had invalid header (Must be "
						+ Utils.toHex("MTrk".getBytes(StandardCharsets.UTF_8)) + ", was \"" + Utils.toHex(th) + "\". Is that really Standard MIDI File?)");
						return;
					}
					// Big-endian 4-byte length; a value with the top bit set comes out negative,
					// e.g. 0x80000000, and is rejected.
					int trackLength = toInt(read(pis, 4));
					if(trackLength < 0) {
						this.endReason = new InvalidMIDIException("Track " + this.trackIdx + " had invalid length " + trackLength);
						return;
					}
					this.bais = new ProgressInputStream(new ByteArrayInputStream(
						readTrack(pis, trackLength)));
					// The array is added while still empty; this worker fills the same object
					// afterwards.
					tracks.add(this.channels);
				}
				Timing.end("SyncStart");
				Timing.start("TrackLoad");
				boolean read = true;
				long tick = 0;
				int lastStatus = 0;
				while(this.bais.available() > 0 && read && running) {
					// Delta times are summed into an absolute tick.
					tick += readVariableLengthValue(this.bais);
					// Running status: a first byte without its top bit is data, so the previous
					// status is reused and the byte is rewound. E.g. 0x3C 0x40 after a 0x90 event
					// gives status 0x90 with data1 0x3C.
					this.bais.mark(1);
					int status = this.bais.read() & 0xFF;
					if((status & 0x80) == 0) {
						status = lastStatus;
						this.bais.reset();
					}
					lastStatus = status;
					if(status == 0xFF) { // Meta Events
						int type = this.bais.read() & 0xFF;
						int len = (int) readVariableLengthValue(this.bais);
						// The length must fit in the bytes left in this track.
						if(len < 0 || len > this.bais.available()) {
							this.endReason = new InvalidMIDIException("Track " + this.trackIdx + " had invalid event length " + len);
							return;
						}
						if(type == MIDIEvent.TEMPO) { // Tempo
							// Microseconds per quarter note, e.g. 500000 gives 6E7/500000 = 120
							// BPM; a value of 0 gives infinity and is rejected.
							long mcsec = toLong(read(this.bais, len));
							double bpm = 6E7D / mcsec;
							if(!Double.isFinite(bpm)) {
								this.endReason = new InvalidMIDIException("Infinity BPM");
								return;
							}
							// The tempo list is shared by all workers.
							synchronized(seq.tempos) {
								seq.tempos.add(new TempoEvent(tick, bpm));
							}
						} else if(type == MIDIEvent.UNDEFINED_TEXT) { // Sequencer Specific Event
							if(len >= 2) {
								int sstype = toInt(read(this.bais, 2));
								// A colour event is 8 bytes: 2 type bytes, channel, one skipped
								// byte, 3 RGB bytes and alpha. E.g. alpha 0xFF and rgb 0x00FF00
								// give argb 0xFF00FF00.
								if(sstype == 0x0F && len == 8) { // MIDI Visual Controller Events (Channel Colour)
									int ch = this.bais.read() & 0xFF;
									read(this.bais, 1); // Skipped byte
									int rgb = toInt(read(this.bais, 3)); // 00RRGGBB
									int a = this.bais.read() & 0xFF;
									int argb = (a << 24) | rgb; // 0xAARRGGBB
									// Channel 127 sets all 16 colours; other values above 15 are
									// ignored.
									if(ch == 127) { // All Channels
										Arrays.fill(this.colors, new Color(argb, true));
									} else if(ch <= 15) {
										this.colors[ch] = new Color(argb, true);
									}
								} else read(this.bais, len - 2);
							} else read(this.bais, len);
						} else if(type == MIDIEvent.END_OF_TRACK) { // End Of Track
							read = false;
						} else {
							read(this.bais, len);
						}
					} else if(status >= 0x80 && status <= 0xEF) { // Voice Messages
						int data1 = this.bais.read() & 0xFF;
						int data2 = 0;
						byte ch = (byte) (status & 0xF);
						// Only status 0xC0–0xDF carries a single data byte.
						if(status < 0xC0 || status > 0xDF) { // 0xC0-0xDF messages have no "data2"
						data2 = this.bais.read() & 0xFF;
						}
						if(status <= 0x8F) {
							noteoff(ch, data1, tick);
						} else if(status <= 0x9F) { // Note On
							// A note-on with velocity 0 is handled as a note-off.
							if(data2 == 0) { // Is actually off
								noteoff(ch, data1, tick);
							} else this.noteons.add(new NoteEvent(0, ch, tick, (byte)data1, 0, (byte)data2));
						} else {
							// All other voice messages go to channel slot 0 of this track; the
							// real channel stays in the status byte.
							if(!loadOnlyNotes)
							try {
								getChannelTrack(0).messages.add(new MIDIMessageEvent(tick, new ShortMessage(status, data1, data2)));
							} catch(InvalidMidiDataException ex) {
								this.endReason = ex;
								return;
							}
							if(status >= 0xB0 && status <= 0xBF) {
								// After controller 126 with value 0, a following byte 4 is
								// consumed; any other byte is rewound so it is still read as the
								// next delta time.
								if(data1 == 126 && data2 == 0) {
									// Consume a following 4 byte after this controller, if present
									this.bais.mark(1);
									if((this.bais.read()&0xFF) != 4) {
										this.bais.reset();
									}
								}
							}
						}
					} else if(status == 0xF0 || status == 0xF7) { // SysEx Messages
						// When only notes are loaded, the SysEx body is skipped by its declared
						// length.
						if(loadOnlyNotes) {
							this.bais.skip(readVariableLengthValue(this.bais));
							continue;
						}
						int len = (int) readVariableLengthValue(this.bais);
						if(len < 0 || len > this.bais.available()) {
							this.endReason = new InvalidMIDIException("Track " + this.trackIdx + " had invalid event length " + len);
							return;
						}
						// The status byte is put first so SysexMessage gets the full message.
						byte[] sysExBytes = new byte[1 + len];
						sysExBytes[0] = (byte) status;
						this.bais.read(sysExBytes, 1, len);
						try {
							getChannelTrack(0).messages.add(new MIDIMessageEvent(tick, new SysexMessage(sysExBytes, sysExBytes.length)));
						} catch(InvalidMidiDataException ex) {
							this.endReason = ex;
							return;
						}
					}
				}
				this.bais.close();
				// A colour is applied only to channels that received notes or messages; colours
				// for unused channels are dropped.
				for(int i=0; i<this.channels.length; i++) {
					if(this.channels[i] != null && this.colors[i] != null) {
						this.channels[i].color = this.colors[i];
					}
				}
				Timing.end("TrackLoad");
				Timing.start("Sort");
				printStatus("Sorting track " + (this.trackIdx+1) + '/' + trackCount);
				// Notes enter the lists in note-off order, e.g. A on 0 off 100 and B on 10 off 20
				// are stored B then A, so this sort reorders them.
				for(int o=0; o<this.channels.length; o++) {
					if(this.channels[o] != null) {
						channels[o].notes.sort(comparatorEventTick);
					}
				}
				Timing.end("Sort");
				Timing.start("SyncEnd");
				// The sequence length is the largest final tick of any track.
				synchronized(seq) {
					seq.length = Math.max(seq.length, tick);
				}
				Timing.end("SyncEnd");
			} catch(OutOfMemoryError err) {
				running = false;
				this.endReason = err;
				seq.tracks.clear();
				return;
			} catch(IOException ex) {
				running = false;
				this.endReason = ex;
				return;
			}
			}
		}

		private void printStatus(String text) {
			System.out.println("Thread " + threadIdx + ": " + text);
		}

		@Override
		public Double get() {
			// Progress within the current track's in-memory copy; between tracks or after the end
			// it is -1 while loading runs and 1 afterwards.
			return this.bais != null && this.bais.opened?
				this.bais.getProgress() :
				(double)(MIDILoaderMultithreaded.this.running? -1 : 1);
		}

	   private MIDITrack getChannelTrack(final int ch) {
			// Channel tracks are created on first use, so unused channels stay null and are
			// skipped later.
			if(this.channels[ch] == null) this.channels[ch] = new MIDITrack();
			return this.channels[ch];
		}

		/**
		 * Pairs the off with the oldest pending note-on that has the same channel and key; an
		 * unmatched off is ignored. A zero or negative length is clamped, e.g. on and off both at
		 * tick 480 give gate 1.
		 */
		private void noteoff(final byte ch, final int data1, final long tick) {
			for(int i=0; i<this.noteons.size(); i++) {
				NoteEvent n = this.noteons.get(i);
				if(n.channel != ch || n.note != data1) continue;
				this.noteons.remove(i);
				if(tick <= n.tick) n.gate = 1;
				else n.gate = (int)(tick - n.tick);
				this.getChannelTrack(ch).notes.add(n);
				notes.incrementAndGet();
				break;
			}
		}
	
	}

	public MIDILoaderMultithreaded(final File file, final int threadsMax) {
		super("");
		this.file = file;
		this.threadsMax = threadsMax;
		// The main bar shows file-stream progress while the stream is open and prog after it
		// closes.
		this.addBar(() -> this.pis != null && this.pis.opened?
			this.pis.getProgress() :
			this.prog);
	}

	@Override
	public synchronized MIDISequence load() throws IOException, InvalidMIDIException, InvalidMidiDataException {
		this.running = true;
		System.out.println("Loading " + file.getName());
		setName("Loading " + file.getName());
		final MIDIStreamInfo stream = openMIDIFileStream(this.file);
		this.seq = new MIDISequence(Utils.removeExtension(stream.name));
		this.pis = stream.stream;
		// Parse Header
		try {
			if(!"MThd".equals(new String(read(this.pis, 4)))){
				throw new InvalidMIDIException("Invalid MIDI Header (Is that really Standard MIDI File?)");
			}
			// The whole declared header is read, so any bytes beyond the 6 parsed ones are
			// skipped.
			final int headerSize = toInt(read(this.pis, 4));
	        final ByteArrayInputStream header = new ByteArrayInputStream(read(this.pis, headerSize));
	        final int format = toInt(read(header, 2));
	        System.out.println("  Format " + format);
			if(format != 0 && format != 1) {
				throw new InvalidMIDIException("Format " + format + " is not supported (use 1)");
	        }
	        this.trackCount = toInt(read(header, 2));
	        this.seq.resolution = toInt(read(header, 2));
	        System.out.println("  MIDI Resolution " + this.seq.resolution);
			// With the top bit set, the division is SMPTE-based, yet ticks are still treated as
			// ticks per quarter.
			if((this.seq.resolution & 0x8000) != 0) {
				System.out.println("    !! Time-based deltatime (EVENTS COULD BE LOADED WRONGLY) !!");
			}
			// Prepare for Loading
			this.trackIdx = new AtomicInteger(0);
			this.notes = new AtomicLong(0);
			this.tracks = new ArrayList<>(1);
			final int cores = Runtime.getRuntime().availableProcessors();
			// E.g. 8 cores, threadsMax 4 and 3 tracks give 3 threads; 0 tracks give no threads and
			// an empty sequence.
			this.threads = new TrackLoadThread[Math.min(Math.min(cores, threadsMax), this.trackCount)];
			for(int i=0; i<this.threads.length; i++) {
				this.threads[i] = new TrackLoadThread(i);
				this.threads[i].start();
				this.addBar(this.threads[i]); // Add Bar
			}
			for(int i=0; i<this.threads.length; i++) {
				try {
					this.threads[i].join();
				} catch(InterruptedException ex) {
					throw new RuntimeException("Could not wait for all threads to complete loading", ex);
				}
				this.removeBar(this.threads[i]); // Finished loading, removing bar
			}
			// Organize
			System.out.println();
			System.out.println("All threads finished");
			this.prog = -1; // Switch to indeterminate bar
		} finally {
			// The shared stream is closed even when parsing or joining throws.
			this.pis.close();
		}
		// Failures are checked only after every worker has been joined.
		for(int i=0; i<this.threads.length; i++) {
			if(this.threads[i].endReason != null) {
				if(this.threads[i].endReason instanceof OutOfMemoryError)
				throw (OutOfMemoryError)this.threads[i].endReason;
				throw new RuntimeException("Exception was thrown from sub-thread " + i, this.threads[i].endReason);
			}
		}
		System.out.println("All threads finished, finishing up");
		setName("Preprocessing events of " + file.getName());
		// Tracks keep their claim order; within each, channels go 0 to 15 and null slots are
		// skipped.
		for(int l=this.tracks.size(),i=0; i<l; i++) {
			MIDITrack[] channels = this.tracks.get(i);
			for(int o=0; o<channels.length; o++) {
				if(channels[o] != null) this.seq.tracks.add(channels[o]);
			}
		}
		this.tracks.clear(); // Discarded from memory
		this.seq.tempos.sort(comparatorEventTick);
		this.seq.notes = this.notes.get();
		// Only tracks with notes get a number, e.g. tracks [notes, messages only, notes] give
		// indices 0 and 1.
		int noteTrackIdx = 0;
		for(int i=0; i<this.seq.tracks.size(); i++) {
			this.prog = i / (double)this.seq.tracks.size();
			final MIDITrack t = this.seq.tracks.get(i);
			if(t.notes.isEmpty()) continue;
			for(int o=0; o<t.notes.size(); o++) {
				t.notes.get(o).track = noteTrackIdx;
			}
			noteTrackIdx++;
		}
		this.seq.noteTrackCount = noteTrackIdx;
		this.prog = 1; // Complete loading progress
		Timing.dump(); // To check where is the most time consuming.
		System.out.println("  " + seq.tempos.size() + " Tempo events");
		System.out.println("  " + seq.notes + " Notes");
		if(seq.notes == -1) System.out.println("    Hey! You are not allowed to decompile me!");
		else if(seq.notes > 1000000000000L) System.out.println("    You are joking, trillion is Impossibru!");
		else if(seq.notes > 1000000000L) System.out.println("    wait, a BILLION? WHAT!?!?!?!?");
		System.out.println("  " + this.trackCount + " Tracks, " + this.seq.tracks.size() + " after organizing");
		System.out.println("  Finished loading " + this.file.getName());
		return this.seq;
	}

	/** Reads exactly <code>size</code> bytes, growing the buffer only as data actually arrives */
	private static byte[] readTrack(final InputStream is, final int size) throws IOException {
		final byte[] buf = new byte[8192];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buf.length));
		for(int remaining = size; remaining > 0;) {
			final int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if(n < 0) throw new EOFException("End of Stream reached (make sure the file isn't corrupt)");
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public void stop() {
		// Each worker's event loop sees this at its next check; interrupt() also reaches the
		// worker threads.
		this.running = false;
		if(this.threads != null) {
			for(int i=0; i<this.threads.length; i++) {
				this.threads[i].interrupt();
			}
		}
	}

	@Override
	public void destroy() {
		// Stops the workers, then drops the sequence under the lock that load() holds.
		stop();
		synchronized(this) {
			this.seq = null;
		}
	}
	
}
