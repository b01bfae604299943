/*
 * Builds falling-bar frames ahead of playback. A second cursor, rtBar, walks the sequence up to
 * msHeight milliseconds past the next frame, and records each note it meets under its key with a
 * start frame and a length in frames. generateFrames turns those records into one entry per key
 * for each frame and drops notes that have ended.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.util.ArrayList;

import javax.sound.midi.Receiver;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderTrack;

public class DefaultMIDIRenderer extends AbstractDefaultMIDIRenderer {
    private double msHeight;
    private double msNextFrame;
    /**
     * Tempo index and bpm of rtBar before tickBpm applies the current tick's changes;
     * processBarNote uses them for the tempo at the note start.
     */
    private int lastBpmBarIdx;
    private double lastBpmBar;

    public DefaultMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
        super(app, width, height, transparent, r);
    }

    @Override public synchronized void start() {
        super.start();
        this.msHeight = (this.height - this.keyboardHeight) * this.renderInterval;
        // Starting one visible height in the past makes the first generateFrames call at time 0
        // build a full screen of rows, leaving rtBar about msHeight ahead.
        this.msNextFrame = -this.msHeight;
    }

    /**
     * Sums the note's duration across tempo changes, stopping at the first change at or after its
     * end. The total divided by resolution and renderInterval gives the height in frames. With one
     * 120 bpm tempo at tick 0, a note at tick 480, gate 480, resolution 480 and renderInterval 10,
     * the segments net 240000, giving 500 ms and h = 50.
     */
    protected void processBarNote(NoteEvent n) {
        double msNote = 0;

        if (this.lastBpmBarIdx <= this.seq.tempos.size()) {
            long noteTick = n.tick;
            TempoEvent t;
            double bpm = this.lastBpmBar;

            for (int bpmIdx = Math.max(0, this.rtBar.bpmIdx - 1); bpmIdx < this.seq.tempos.size(); bpmIdx++) {
                t = this.seq.tempos.get(bpmIdx);

                if (t.tick >= n.tick + n.gate) {
                    msNote += (60000.0 / bpm) * (n.tick + n.gate - noteTick);
                    noteTick = -1;
                    break;
                }

                msNote += (60000.0 / bpm) * (t.tick - noteTick);
                noteTick = t.tick;
                bpm = t.bpm;
            }

            // No tempo change falls at or after the note's end, so the rest uses the last bpm
            // seen.
            if (noteTick != -1) {
                msNote += (60000.0 / bpm) * (n.tick + n.gate - noteTick);
            }
        } else msNote = (60000.0 / this.lastBpmBar) * n.gate;

        n.y = this.frame;
        n.h = (int) (msNote / this.seq.resolution / this.renderInterval);
        this.noteonsBar.get(n.note).add(n);
    }

    @Override protected void generateFrames(double time) {
        while (time >= this.msNextFrame) {
            Timing.start("frame");
            // Advance the bar cursor until it is msHeight ahead of the frame being built.
            while (this.rtBar.ms < this.msNextFrame + this.msHeight) {
                this.lastBpmBar = this.rtBar.bpm;
                this.lastBpmBarIdx = this.rtBar.bpmIdx;
                tickBpm(this.rtBar);

                for (int i = 0; i < this.tracks.length; i++) {
                    RenderTrack tr = this.tracks[i];
                    NoteEvent n;
                    while (tr.noteIdxBar < tr.track.notes.size()) {
                        n = tr.track.notes.get(tr.noteIdxBar);
                        if (this.rtBar.tick != n.tick) break;
                        tr.noteIdxBar++;
                        processBarNote(n);
                    }
                }

                this.rtBar.tick++;
                // At 120 bpm and resolution 480 this adds about 1.04 ms per tick.
                this.rtBar.ms += 60000.0 / this.rtBar.bpm / this.seq.resolution;
            }

            Integer[] f = advanceFrame();

            for (int i = 0; i < this.noteonsBar.size(); i++) {
                ArrayList<NoteEvent> key = this.noteonsBar.get(i);
                if (key.isEmpty()) continue;

                // Scanning newest first lets the latest note covering this frame on a key win.
                for (int j = key.size() - 1; j >= 0; j--) {
                    NoteEvent n = key.get(j);
                    if (this.frame >= n.y && this.frame <= n.y + n.h) {
                        // Low 16 bits hold the track and the upper bits the frame distance to the
                        // nearer bar end; y=100, h=20 at frame 105 stores track | 5<<16.
                        f[i] = (n.track & 0xffff) | (Math.min(this.frame - n.y, (n.y + n.h) - this.frame) << 16);
                        break;
                    }
                }
            }

            this.msNextFrame += this.renderInterval;
            this.frame++;

            for (ArrayList<NoteEvent> key : this.noteonsBar) {
                // Runs after frame++, so notes whose last row was just written are dropped.
                key.removeIf(n -> this.frame > n.y + n.h);
            }

            Timing.end("frame");
        }
    }

    @Override protected void onResize() {
        super.onResize();
        recreateBuffers();
    }

    @Override protected void markGenerateAllVisibleFrames() {
        super.markGenerateAllVisibleFrames();

        this.msHeight = (this.height - this.keyboardHeight) * this.renderInterval;
        // Re-anchors frame to the playback time and moves msNextFrame back by the recomputed
        // visible height.
        this.frame = (int) Math.floor(this.rt.ms / this.renderInterval);
        this.msNextFrame -= this.msHeight;
    }

    @Override protected boolean resizeSupported() {
        return true;
    }
}
