/*
 * Background thread that loads a MIDI file and plays it tick by tick to the app's receiver, pacing
 * itself against the wall clock. The dialog's timer reads its loading and running flags and its
 * progress fields; start sets running before the thread begins, so the timer sees it as active at
 * once. Each tick applies tempo changes, ends notes whose gate has run out, sends the other track
 * messages, then starts new notes. After that it advances sequence time and sleeps while ahead of
 * real time. On exit it sends note-off for every key on all 16 channels.
 */
package talnerix.MIDIPlayer.app.norender;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.MIDIMessageEvent;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderTime;
import talnerix.MIDIPlayer.render.RenderTrack;

public class NoRenderPlayerThread extends Thread {
  private final MIDIPlayerApp app;
  private final Receiver r;
  private final File midi;
  
  AbstractMIDILoader loader;
  /**
   * These are volatile so the dialog's timer sees changes made on this thread, and the loop sees
   * the write from markStop.
   */
  volatile boolean loading, running;
  MIDISequence seq;
  double seqDuration;
  
  /**
   * Elapsed wall-clock milliseconds; rt.ms is the elapsed sequence time, and the gap between the
   * two drives sleeping.
   */
  double ms;
  final RenderTime rt;
  long notes;
  /**
   * Ring buffer of the last three ticks' processing time as a fraction of one tick's length;
   * timeIdx is the next slot to overwrite.
   */
  final double[] times;
  private int timeIdx;
  
  /**
   * One ShortMessage reused for every note on and off, overwritten on each send, so only this
   * thread sends through it.
   */
  private final ShortMessage cache = new ShortMessage();
  
  
  NoRenderPlayerThread(MIDIPlayerApp app, File midi) {
    this.app = app;
    this.r = app.getReceiver();
    this.midi = midi;
    
    this.rt = new RenderTime();
    this.times = new double[3];
  }
  
  @Override
  public synchronized void start() {
    running = true;
    super.start();
  }
  
  @Override
  public void run() {
    loading = true;
    try {
      loader = app.createLoader(midi);
      seq = loader.load();
    } catch (Exception ex) {
      running = false;
      // The loader is destroyed only on failure, and clearing running lets the dialog's timer show
      // Finished.
      if (loader != null) loader.destroy();
      new ErrorDialog(app, "error.midiLoad").withErrorReport(ex).showLater(false);
      return;
    } finally {
      loading = false;
    }
    
    seqDuration = seq.calcLengthMilliseconds();
    // Notes currently sounding, one list per key number 0 to 127, indexed by note number.
    ArrayList<ArrayList<NoteEvent>> noteons = new ArrayList<>(128);
    for (int i = 0; i < 128; i++)
      noteons.add(new ArrayList<>(1));
    
    Arrays.fill(times, 0);
    rt.reset();
    ms = 0;
    
    // Milliseconds per tick are 60000 / bpm / resolution; for example 120 bpm at resolution 480
    // gives about 1.04 ms.
    double msTick = 60000.0 / rt.bpm / seq.resolution;
    long nsLast = System.nanoTime();
    int bpmIdx = 0;
    // Each RenderTrack keeps its own message and note cursors, so a tick only looks at events at
    // the current tick.
    RenderTrack[] tracks = seq.tracks.stream().map(RenderTrack::new)
                                              .toArray(RenderTrack[]::new);
    
    while (running && rt.tick < seq.getLength()) {
      long nsStart = System.nanoTime();
      
      // Change bpm if there is tempo events
      while (bpmIdx < seq.tempos.size()) {
        // Tempo events are consumed in list order and the scan stops at the first one not at this
        // tick, so the list must be sorted by tick; when several share a tick, the last one wins.
        TempoEvent t = seq.tempos.get(bpmIdx);
        if (t.tick != rt.tick) break;
        rt.bpm = t.bpm;
        msTick = 60000.0 / rt.bpm / seq.resolution;
        bpmIdx++;
      }
      
      // Find end of noteon events
      for (int i = 0; i < noteons.size(); i++) {
        ArrayList<NoteEvent> key = noteons.get(i);
        // Walking backwards keeps remove(o) from shifting entries not yet visited.
        for (int o = key.size() - 1; o >= 0; o--) {
          NoteEvent n = key.get(o);
          // A note ends at tick + gate; for example a note at tick 100 with gate 20 is released
          // when rt.tick reaches 120.
          if (rt.tick != n.tick + n.gate) continue;
          key.remove(o);
          if (r != null) send(r, ShortMessage.NOTE_OFF | n.channel, n.note, 0);
        }
      }
      
      // Instrument events
      for (int i = 0; i < tracks.length; i++) {
        RenderTrack tr = tracks[i];
        while (tr.messageIdx < tr.track.messages.size()) {
          MIDIMessageEvent msg = tr.track.messages.get(tr.messageIdx);
          if (msg.tick != rt.tick)
            break;
          tr.messageIdx++;
          // send(msg) has no null check of its own, so the receiver is checked here.
          if (r != null) send(msg.message);
        }
      }
      
      // Noteon events
      for (int i = 0; i < tracks.length; i++) {
        RenderTrack t = tracks[i];
        while (t.noteIdx < t.track.notes.size()) {
          NoteEvent n = t.track.notes.get(t.noteIdx);
          if (rt.tick != n.tick) break;
          t.noteIdx++;
          notes++;
          // Note-offs for this tick were already sent above, so a key that ends and restarts on
          // the same tick is struck again and not cut off.
          noteons.get(n.note).add(n);
          if (r != null) send(r, ShortMessage.NOTE_ON | n.channel, n.note, n.vel);
        }
      }
      
      // Increment tick and sleep while ahead of real time
      
      rt.tick++;
      long ns = System.nanoTime();
      // Processing time over tick length; for example 0.5 ms spent on a 1 ms tick stores 0.5.
      times[timeIdx] = (ns - nsStart) / (msTick * 1000000.0);
      timeIdx = (timeIdx + 1) % times.length;
      
      rt.ms += msTick;
      // The span since nsLast includes the previous tick's sleep, so ms tracks true elapsed time.
      ms += (ns - nsLast) / 1000000.0;
      
      // Sleeps only when at least 1 ms ahead, truncated to whole milliseconds; when behind, ticks
      // run back to back until real time catches up.
      if (rt.ms - ms >= 1) {
        try {
          sleep((long) (rt.ms - ms));
        } catch (InterruptedException ex) {
          
        }
      }
      
      nsLast = ns;
    }
    
    // Also reached after markStop, so the dialog's timer shows Finished.
    running = false;
    
    if (r != null) {
      // Covers every channel and key, so notes still held after an early stop are silenced as
      // well.
      for (int ch = 0; ch < 16; ch++)
        for (int n = 0; n < 128; n++)
          send(r, ShortMessage.NOTE_OFF | ch, n, 0);
    }
  }
  
  
  // Send helper
  
  private void send(Receiver r, int status, int data1, int data2) {
    try {
      cache.setMessage(status, data1, data2);
      // A timestamp of -1 sends the message with no time stamp, so the receiver handles it at
      // once.
      r.send(cache, -1);
    } catch (InvalidMidiDataException ex) {
    }
  }
  
  private void send(MidiMessage msg) {
    r.send(msg, -1);
  }
  
  
  public void markStop() {
    running = false;
    // Stopping the loader as well lets a close during loading end the load.
    if (loader != null) loader.stop();
  }
}
