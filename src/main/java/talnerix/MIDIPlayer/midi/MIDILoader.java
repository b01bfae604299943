/*
 * Parses a format 0 or 1 Standard MIDI File, from a file or a raw stream, into a `MIDISequence`.
 * `load()` checks the header, then passes each track chunk to `loadTrack`. `loadTrack` splits
 * events into up to 16 per-channel `MIDITrack` slots and pairs note-ons with later note-offs
 * through the pending `noteons` list. After each track, the non-empty slots are appended to the
 * sequence and note-carrying ones get consecutive indexes. Tempo events from all tracks go into
 * one list, which is sorted together with each track's notes at the end. `stop()` clears
 * `running`, which the loops check so that `load()` can return a partial sequence early.
 */
package talnerix.MIDIPlayer.midi;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.midi.events.MIDIEvent;
import talnerix.MIDIPlayer.midi.events.MIDIMessageEvent;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;

public class MIDILoader extends AbstractMIDILoader {

    private final File file;
    private InputStream is;
    private String name;
    private ProgressInputStream pis;
    private MIDISequence seq;
    private ArrayList<NoteEvent> noteons;
    /**
     * This is written by `stop()` from another thread while `load()` holds the monitor, so it must
     * be visible without the lock.
     */
    private volatile boolean running;
    /**
     * The progress bar reports this value once the stream is no longer driving it: a fraction
     * during sorting, -1 while finishing, and 1 when done.
     */
    private double prog;
    /**
     * The index is the MIDI channel, 0–15. Slots are cleared at the start of each track, so one
     * file track can become several sequence tracks.
     */
    private final MIDITrack[] channels;
    /**
     * These are not cleared between tracks, so a color set in one track also applies to that
     * channel in later tracks.
     */
    private final Color[] colors;

    public MIDILoader(File file) {
        super("");
        this.file = file;
        is = null;

        channels = new MIDITrack[16];
        colors = new Color[16];

        // Shows the stream's progress while `pis` exists and its `opened` flag is set, and `prog`
        // otherwise.
        addBar(() -> pis != null && pis.opened ? pis.getProgress() : prog);
    }

    public MIDILoader(InputStream is) {
        // A null file sends `load()` down the raw-stream branch, which reads `is`.
        this((File) null);
        this.is = is;
    }

    /**
     * Synchronized so that only one load runs at a time, and so that `destroy()` waits for a
     * running load before clearing `seq`.
     */
    public synchronized MIDISequence load() throws IOException, InvalidMIDIException, InvalidMidiDataException {
        running = true;

        if (file != null) {
            System.out.println("Loading file " + file.getName());
            MIDIStreamInfo stream = openMIDIFileStream(file);
            name = stream.name;
            seq = new MIDISequence(Utils.removeExtension(stream.name));
            pis = stream.stream;
        } else {
            System.out.println("Loading stream");
            name = "Unnamed";
            seq = new MIDISequence();
            pis = new ProgressInputStream(new BufferedInputStream(is));
        }

        setName("Loading " + name);

        try {
            if (!"MThd".equals(new String(read(pis, 4)))) { // Header chunk
                throw new InvalidMIDIException("Invalid MIDI Header (Is that really Standard MIDI File?)");
            }

            // The whole header is buffered, so the fields below come from the copy. Any extra
            // header bytes are consumed with it and cannot be mistaken for track data.
            int headerSize = toInt(read(pis, 4));
            ByteArrayInputStream header = new ByteArrayInputStream(readChunk(pis, headerSize));

            int format = toInt(read(header, 2));

            System.out.println("  Format " + format);
            if (format != 0 && format != 1) {
                throw new InvalidMIDIException("Format " + format + " is not supported (use 1)");
            }

            int tracks = toInt(read(header, 2));

            // This is ticks per quarter note. If the top bit is set, the value is an SMPTE time
            // division and is kept unchanged.
            seq.resolution = toInt(read(header, 2));

            System.out.println("  MIDI Resolution " + seq.resolution);
            if ((seq.resolution & 0x8000) != 0) {
                System.out.println("    !! Time-based deltatime (EVENTS WILL BE LOADED WRONGLY) !!");
            }

            noteons = new ArrayList<>();

            ArrayList<Integer> tracksIllegal = new ArrayList<>();

            int noteTrackIdx = 0;

            int i;

            // Track chunks
            for (i = 0; i < tracks; i++) {
                Timing.start("TrackLoad");
                // Stop is checked once per track. `finally` still closes `pis` on this early
                // return.
                if (!running) {
                    System.out.println("\n  !! Stop requested. aborting load and returning unfinished sequence.");
                    pis.close();
                    return seq;
                }

                System.out.print("\r  Loading new track " + (i + 1) + "/" + tracks);
                setName("Loading track " + (i + 1) + "/" + tracks + " of " + name);

                loadTrack(pis, i);

                MIDITrack channelTrack;

                // Applies colors only to channels that the track actually used.
                for (int o = 0; o < channels.length; ++o) {
                    if (channels[o] != null) {
                        if (colors[o] != null) {
                            channels[o].color = colors[o];
                        }
                    }
                }

                // Every existing slot becomes a sequence track, but only slots with notes receive
                // the next note-track index. For example, a track whose slot 0 holds only
                // controllers and whose slot 9 holds notes adds two tracks, and only channel 9's
                // notes get an index.
                int c = 0;
                for (int o = 0; o < channels.length; ++o) {
                    channelTrack = channels[o];
                    if (channelTrack != null) {
                        c++; // count channels

                        if (!channelTrack.notes.isEmpty()) {
                            for (int j = 0; j < channelTrack.notes.size(); ++j) {
                                channelTrack.notes.get(j).track = noteTrackIdx;
                            }
                            noteTrackIdx++;
                        }

                        seq.tracks.add(channelTrack);
                    }
                }

                // Note-ons still unmatched at track end are dropped here. Clearing also stops them
                // from pairing with note-offs in the next track.
                noteons.clear(); // make sure

                // Slot 0 is created by any non-note message. So a track with notes on channel 5
                // plus one controller event already counts as two channels.
                if (c >= 2) { // Multiple channels were in one track
                    tracksIllegal.add(i);
                }
                Timing.end("TrackLoad");
            }

            pis.close();
            seq.noteTrackCount = noteTrackIdx;
            System.out.println("\nLoaded all tracks, sorting tempo events");
            setName("Preprocessing events of " + name);

            // Tempos from every track share one list, so this gives a single tempo map in time
            // order.
            seq.tempos.sort(comparatorEventTick);

            for (i = 0; i < seq.tracks.size(); ++i) {
                Timing.start("Sort");
                if (!running) {
                    System.out.println("\n  !! Stop requested. aborting load and returning unsorted sequence.");
                    return seq;
                }
                // For example, at track 3 of 12, `prog` is 3 / 12 = 0.25.
                prog = (double) i / seq.tracks.size();

                System.out.print("\r  Preprocessing notes of track " + (i + 1) + "/" + seq.tracks.size());
                setName("Preprocessing track " + (i + 1) + "/" + seq.tracks.size() + " of " + name);

                MIDITrack track = seq.tracks.get(i);

                track.notes.sort(comparatorEventTick);
                Timing.end("Sort");
            }

            setName("Finishing up " + name);

            prog = -1;

            System.out.println();
            System.out.println("  " + seq.tempos.size() + " Tempo events");
            System.out.println("  " + seq.notes + " Notes");
            System.out.println("  " + tracks + " Tracks, " + seq.tracks.size() + " after organizing");
            if (!tracksIllegal.isEmpty()) {
                System.out.print("  Note events with different channel was mixed in Track ");
                // Joins the indexes with ", " and a final " and ", so [1, 3, 4] prints "1, 3 and
                // 4".
                for (i = 0; i < tracksIllegal.size(); i++) {
                    if (i != 0) {
                        System.out.print(i == tracksIllegal.size() - 1 ? " and " : ", ");
                    }
                    System.out.print(tracksIllegal.get(i));
                }
                System.out.println(". This means this MIDI is illegal for Domino :(");
            }
            System.out.println("  Finished loading " + name);

            prog = 1;

            return seq;
        } finally {
            pis.close();
        }
    }

    /**
     * Expects the stream to be positioned at an "MTrk" chunk ID. Returns once the chunk is
     * consumed, at End of Track, or when stopped.
     */
    private void loadTrack(InputStream is, int track) throws IOException, InvalidMIDIException, InvalidMidiDataException {
        if (!"MTrk".equals(new String(read(is, 4)))) { // Track chunk
            throw new InvalidMIDIException("Invalid Track Header (Is that really Standard MIDI File?)");
        }

        int trackLength = toInt(read(is, 4));
        // The previous track's slots are already in `seq.tracks`, so clearing them starts fresh
        // `MIDITrack` objects.
        Arrays.fill(channels, null);
        // Parsing works on the buffered chunk, so a malformed event cannot read into the next
        // chunk. A truncated file yields a shorter buffer, and the loop ends when it runs dry.
        ByteArrayInputStream bais = new ByteArrayInputStream(readChunk(is, trackLength));

        boolean inTrack = true;
        // The tick is absolute: each delta time is added to it.
        long tick = 0;
        int lastStatus = 0;

        while (bais.available() > 0 && inTrack && running) {
            tick += readVariableLengthValue(bais);

            // Mark before peeking. If the byte has its top bit clear, it is data under running
            // status, so reset to reread it as the first data byte. Every status read here becomes
            // `lastStatus`, including meta and SysEx statuses.
            bais.mark(1);
            int status = bais.read() & 0xFF;
            if ((status & 0b1000_0000) == 0) { // running status
                status = lastStatus;
                bais.reset();
            }

            lastStatus = status;

            if (status == 0xFF) { // Meta event
                int type = bais.read() & 0xFF;
                int len = readDataLength(bais);

                if (type == MIDIEvent.TEMPO) { // Set Tempo
                    // For example, 500000 µs per quarter note gives 60,000,000 / 500000 = 120 BPM.
                    // A value of 0, including an empty payload, yields infinity and is rejected
                    // below.
                    long mcsec = toLong(read(bais, len)); // Microsec for quarter note

                    double bpm = (60_000_000d / mcsec);

                    if (!Double.isFinite(bpm)) {
                        throw new InvalidMIDIException("Infinity BPM");
                    }

                    seq.tempos.add(new TempoEvent(tick, bpm));
                } else if (type == MIDIEvent.UNDEFINED_TEXT) { // Sequencer Specific Metamessage (proprietary)
                    if (len >= 2) {
                        int sstype = toInt(read(bais, 2));

                        // Layout of the 8 bytes: a 2-byte sub-type, then channel, one unused byte,
                        // 3 bytes of RGB and 1 byte of alpha. Channel 0x7F colors all 16 channels,
                        // 0–15 colors one, and other values are ignored.
                        if (sstype == 0x000F && len == 8) {
                            // Custom Color Definition Meta Event
                            int ch = bais.read() & 0xFF;
                            read(bais, 1); // unused
                            int rgb = toInt(read(bais, 3));
                            int a = bais.read() & 0xFF;

                            // For example, RGB 0xFF0000 with alpha 0x80 gives ARGB 0x80FF0000.
                            int argb = (a << 24) | rgb;

                            if (ch == 0x7F) {
                                Arrays.fill(colors, new Color(argb, true));
                            } else if (ch <= 0x0F) {
                                colors[ch] = new Color(argb, true);
                            }
                        } else {
                            read(bais, len - 2); // skip rest
                        }
                    } else {
                        read(bais, len);
                    }
                } else if (type == MIDIEvent.END_OF_TRACK) { // end of track
                    // Any bytes after End of Track in the chunk are ignored.
                    inTrack = false;
                } else {
                    read(bais, len); // skip
                }
            } else if (status >= 0x80 && status <= 0xEF) { // Note, other stuff
                int data1 = bais.read() & 0xFF;
                int data2 = 0;

                byte ch = (byte) (status & 0b1111);

                // Program change (0xC0–0xCF) and channel pressure (0xD0–0xDF) carry one data byte.
                // The other channel messages carry two.
                if (status < 0xC0 || status > 0xDF) {
                    data2 = bais.read() & 0xFF;
                }

                if (status <= 0x8F) { // note off
                    noteoff(ch, data1, tick);
                } else if (status <= 0x9F) { // note on
                    // A note-on with velocity 0 is handled as a note-off.
                    if (data2 == 0) {
                        noteoff(ch, data1, tick);
                    } else {
                        // The gate length is filled in later by `noteoff` when a matching note-off
                        // arrives.
                        noteons.add(new NoteEvent(0, ch, tick, (byte) data1, 0, (byte) data2));
                    }
                } else { // other stuff
                    if (!loadOnlyNotes) {
                        // All non-note channel messages go to slot 0 whatever their channel,
                        // because the channel stays inside the status byte. `ShortMessage` rejects
                        // data bytes above 127 with `InvalidMidiDataException`, which propagates
                        // out of `load()`.
                        getChannelTrack(0).messages.add(new MIDIMessageEvent(tick, new ShortMessage(status, data1, data2)));
                    }
                    if (status >= 176 && status <= 191) { // Control Change Event
                        // After controller 126 with value 0, a following byte equal to 4 is
                        // consumed and discarded. Any other byte is left in place.
                        if (data1 == 126 && data2 == 0) { // Mono Mode
                            bais.mark(1);
                            if ((bais.read() & 0xFF) != 4) {
                                bais.reset();
                            }
                        }
                    }
                }
            } else if (status == 0xF0 || status == 0xF7) {
                // System Exclusive Event
                if (loadOnlyNotes) {
                    // `ByteArrayInputStream.skip` stops at the end of the buffer, so an oversized
                    // length cannot overrun it.
                    bais.skip(readVariableLengthValue(bais));
                } else {
                    int len = readDataLength(bais);

                    // The stored message is the status byte followed by the payload, with its
                    // length clamped by `readDataLength`.
                    byte[] sysExBytes = new byte[1 + len];
                    sysExBytes[0] = (byte) status;
                    bais.read(sysExBytes, 1, len);
                    getChannelTrack(0).messages.add(new MIDIMessageEvent(tick, new SysexMessage(sysExBytes, sysExBytes.length)));
                }
            }
        }

        // The sequence length ends up as the largest final tick of any track.
        seq.length = Math.max(seq.length, tick);
    }

    private static byte[] readChunk(InputStream is, int size) throws IOException, InvalidMIDIException {
        // A declared length of 0x80000000 or more comes out of `toInt` negative and is rejected
        // here.
        if (size < 0) {
            throw new InvalidMIDIException("Invalid chunk length " + size);
        }
        // Reads in 8 KB pieces, so a huge declared length does not allocate everything at once. A
        // stream that ends early returns fewer bytes.
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, buf.length));
        int remaining = size;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static int readDataLength(ByteArrayInputStream bais) throws IOException {
        long len = readVariableLengthValue(bais);
        // Clamps to the bytes left in the track. For example, a declared 1000 with 10 bytes
        // remaining gives 10.
        return (int) Math.max(0, Math.min(len, bais.available()));
    }

    /**
     * Slots are created lazily, so only channels that are actually used become tracks.
     */
    private MIDITrack getChannelTrack(int ch) {
        if (channels[ch] == null) {
            channels[ch] = new MIDITrack();
        }
        return channels[ch];
    }

    /**
     * Matches the oldest pending note with the same channel and pitch, so overlapping same-pitch
     * notes close in the order they started. For example, on at 100 and off at 340 gives gate 240,
     * and an off at or before the on tick gives gate 1. A note-off with no match is ignored.
     */
    private void noteoff(byte ch, int data1, long tick) {
        NoteEvent n;
        for (int i = 0; i < noteons.size(); i++) {
            n = noteons.get(i);
            if (n.channel == ch && n.note == data1) {
                noteons.remove(i);
                if (tick <= n.tick) {
                    n.gate = 1;
                } else {
                    n.gate = (int) (tick - n.tick);
                }

                getChannelTrack(ch).notes.add(n);
                seq.notes++;
                break;
            }
        }
    }

    /**
     * This only clears the flag. `load` stops at its next check: each track start, each event in
     * `loadTrack`, or each sort step.
     */
    public void stop() {
        running = false;
    }

    public void destroy() {
        // Stop is requested before taking the lock, so a running `load()` can return and release
        // the monitor. The synchronized block then waits for it before clearing `seq`.
        stop();
        synchronized (this) {
            seq = null;
        }
    }

}
