/*
 * Advances a MIDI sequence one tick at a time up to a target time, sends note-on and note-off
 * messages, counts notes per second and tracks which notes are held on each of the 128 keys.
 * Alongside playback it keeps a ring buffer of frames, each a 128-slot row of Integer, which
 * subclasses fill from generateFrames through advanceFrame. init must run before start, and start
 * before update does anything. Each update first lets the subclass generate frames for the target
 * time, then moves the playback cursor rt forward.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.AprilFeatures;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderTime;
import talnerix.MIDIPlayer.render.RenderTrack;

public abstract class AbstractBufferedMIDIRenderer extends AbstractMIDIRenderer {

    /**
     * Whole-millisecond playback time after the latest tick, with msNpsLast holding the value from
     * one tick earlier; update zeroes the nps slots for the milliseconds between them.
     */
    protected long msNps;
    protected long msNpsLast;
    /**
     * A time cursor for frame generation, separate from rt; it is reset together with rt when the
     * sequence loops.
     */
    protected final RenderTime rtBar = new RenderTime();
    protected int frame;
    
    /**
     * Frames produced by advanceFrame since the counter was last reset; it is not capped at
     * frames.length, and clearFrames sets it to frames.length so every row counts as new.
     */
    protected int framesGenerated;
    /**
     * start sets this to -1 so the first advanceFrame lands on slot 0.
     */
    protected int framesGeneratedIdx;
    /**
     * Ring buffer of generated frames; framesGeneratedIdx points at the newest one.
     */
    protected Integer[][] frames;

    public AbstractBufferedMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean useMIDIThread,
                                        boolean transparent, Receiver r) {
        super(app, width, height, useMIDIThread, transparent, r);
    }

    /**
     * Calls super.init first, then sizes the ring buffer at getFramesSize rows of 128 key slots
     * and wraps each sequence track in a fresh RenderTrack.
     */
    @Override
    public synchronized void init(MIDISequence seq) throws IOException, InvocationTargetException {
        super.init(seq);
        rtBar.reset();
        this.msNps = 0;
        this.msNpsLast = 0;
        this.frame = 0;
        this.frames = new Integer[getFramesSize()][128];
        this.tracks = seq.tracks.stream().map(RenderTrack::new).toArray(RenderTrack[]::new);

        // Note-ons setup
        for (ArrayList<NoteEvent> l : this.noteons) {
            // Trim the arraylists
            l.clear();
            // Adding one element and trimming shrinks each list's backing array to capacity one,
            // dropping storage left from a previous sequence before the list is emptied again.
            l.add(null);
            l.trimToSize();
            // Clear up the arraylists
            l.clear();
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        this.framesGenerated = 0;
        this.framesGeneratedIdx = -1;
    }

    @Override
    public synchronized void update() {
        if (this.seq == null || !this.running) {
            return;
        }
        
        double time = this.calcTargetTime();

        // When the April features are on at a weight whose ordinal is at most LIGHT, every update
        // marks all visible frames for regeneration.
        if (AprilFeatures.isEnabled() && AprilFeatures.getWeight().ordinal()
                <= AprilFeatures.Weight.LIGHT.ordinal()) {
            this.markGenerateAllVisibleFrames();
        }
        
        // Frame generation
        this.generateFrames(time);
        // Tick for every event
        while (this.rt.ms < time) {
            // Clear nps if ms is different
            if (this.msNps != this.msNpsLast) {
                // If fewer milliseconds passed than nps has slots, only slots msNpsLast+1 through
                // msNps are cleared, wrapping by length; with 1000 slots, 998 to 1001 clears slots
                // 999, 0 and 1. Otherwise every slot is stale and the whole array is zeroed.
                if (this.msNps - this.msNpsLast < this.nps.length) {
                    for (long ms = this.msNpsLast + 1; ms <= this.msNps; ms++) {
                        this.nps[(int)(ms % this.nps.length)] = 0L;
                    }
                } else {
                    Arrays.fill(this.nps, 0);
                }
            }

            // Loop
            if (this.loop && this.getTick() >= this.seq.getLength()) {
                this.rt.reset(false);
                this.rtBar.reset(false);
                // Clear note-ons
                for (ArrayList<NoteEvent> key : this.noteons) {
                    if (this.shouldSendMIDIMessage) {
                        for (NoteEvent n : key) {
                            this.sendMessage(ShortMessage.NOTE_OFF | n.channel, n.note, 0);
                        }
                    }
                    key.clear();
                }
                // Reset all track indices
                for (RenderTrack tr : this.tracks) {
                    tr.resetIndex();
                }
            }

            // Apply tempo changes at the current tick
            while (this.rt.bpmIdx < this.seq.tempos.size()) {
                final TempoEvent tempo = this.seq.tempos.get(this.rt.bpmIdx);
                if (tempo.tick != this.rt.tick) {
                    break;
                }
                this.rt.bpmIdx++;
                this.rt.bpm = tempo.bpm;
            }

            Timing.start("noteoff");
            // Check and turn off note-off-events
            for (int i = 0; i < this.noteons.size(); i++) {
                ArrayList<NoteEvent> key = this.noteons.get(i);
                // Walks backward so remove(o) shifts only entries already visited; a note ends on
                // the exact tick equal to its start tick plus gate.
                for (int o = key.size() - 1; o >= 0; o--) {
                    final NoteEvent n = key.get(o);
                    if (this.rt.tick == n.tick + n.gate) {
                        key.remove(o);
                        if (this.shouldSendMIDIMessage) {
                            Timing.start("event");
                            // Send Note-off event to synthesizer
                            this.sendMessage(ShortMessage.NOTE_OFF | n.channel, n.note, 0);
                            Timing.end("event");
                        }
                    }
                }
            }
            Timing.end("noteoff");
            // Flush note-off messages
            if (this.shouldSendMIDIMessage) {
                this.sendMessages();
            }

            // Slot for this tick's note-ons, taken from rt.ms before it advances.
            int npsIdx = (int)(this.rt.ms % 1000);
            // Check and turn on note-on-events
            Timing.start("noteon");
            for (int i = 0; i < this.tracks.length; i++) {
                final RenderTrack tr = this.tracks[i];
                // Consumes each note of this track that starts at the current tick; notes must be
                // sorted by tick, since the first later note ends the scan and noteIdx moves back
                // only on loop.
                while (tr.noteIdx < tr.track.notes.size()) {
                    NoteEvent n = tr.track.notes.get(tr.noteIdx);
                    if (n.tick != this.rt.tick) {
                        break;
                    }
                    tr.noteIdx++;
                    // Add note-on event
                    this.noteons.get(n.note).add(n);
                    if (this.shouldSendMIDIMessage) {
                        Timing.start("event");
                        // Send Note-on event to synthesizer
                        this.sendMessage(ShortMessage.NOTE_ON | n.channel, n.note, n.vel);
                        Timing.end("event");
                    }
                    // Increase notes played/sec
                    this.notes++;
                    this.nps[npsIdx]++;
                }
            }
            Timing.end("noteon");

            // RenderTime ++
            this.rt.ms += 60000d / this.rt.bpm / this.seq.resolution;
            this.rt.tick++;
            // Update npsLast and nps
            this.msNpsLast = this.msNps;
            this.msNps = (long)this.rt.ms;
        }

        // Once time falls outside the sequence, the renderer closes itself.
        if (!this.isTimeInSequence()) {
            this.close();
            return;
        }
    }

    /**
     * The number of frames which can be generated. <i>(the height of the note area in the default renderer)</i>
     */
    protected abstract int getFramesSize();

    /**
     * @param time The current time in milliseconds.
     */
    protected abstract void generateFrames(final double time);

    /**
     * Increment the frame pointers index and initialize the frame.
     * @return New cleared frame where a frame can be rendered at.
     */
    protected Integer[] advanceFrame() {
        // Wraps modulo frames.length; with 3 slots the index goes -1, 0, 1, 2, 0, overwriting the
        // oldest frame.
        this.framesGeneratedIdx = (this.framesGeneratedIdx + 1) % this.frames.length;
        // The reused slot still holds an older frame, so it is emptied before being handed out.
        Arrays.fill(this.frames[this.framesGeneratedIdx], null);
        final Integer[] f = this.frames[this.framesGeneratedIdx];
        this.framesGenerated++;
        return f;
    }

    protected void clearFrames() {
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                Arrays.fill(this.frames[i], null);
            }
            this.framesGenerated = this.frames.length;
        }
        this.framesGeneratedIdx = 0;
    }

    /**
     * The same tempo loop as in update, but for any RenderTime such as rtBar, so a second cursor
     * can follow tempo changes on its own.
     */
    protected void tickBpm(final RenderTime rt) {
        while (rt.bpmIdx < this.seq.tempos.size()) {
            final TempoEvent tempo = this.seq.tempos.get(rt.bpmIdx);
            if (tempo.tick != rt.tick) {
                break;
            }
            rt.bpmIdx++;
            rt.bpm = tempo.bpm;
        }
    }

}
