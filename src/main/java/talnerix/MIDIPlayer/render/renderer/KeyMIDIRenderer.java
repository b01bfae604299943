/*
 * Shows held notes as a 16×128 grid with one row per MIDI channel and one column per key, while
 * driving playback itself. `update` steps the `rt` cursor one tick at a time up to the target
 * time. At each tick it applies tempo changes and releases notes whose gate ends, sending note-off
 * messages when enabled. It then records and sends the tick's note-ons, counting them in `notes`
 * and the `nps` buckets. `render` colors each occupied cell by the track of its latest note, and
 * `calcPolyphony` counts every held note.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import talnerix.MIDIPlayer.AssetLoader;
import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderTrack;

public class KeyMIDIRenderer extends AbstractMIDIRenderer {
	protected final ColorListAsset<KeyMIDIRenderer> assets;
	protected long msNps;
	protected long msNpsLast;
	/**
	 * Held notes indexed by channel, then key; a list holds more than one entry when notes overlap
	 * on the same key and channel.
	 */
	protected final ArrayList<ArrayList<ArrayList<NoteEvent>>> noteons = new ArrayList<>(16);

	public KeyMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
		super(app, width, height, true, transparent, r);
		for (int i = 0; i < 16; i++) {
			var ch = new ArrayList<ArrayList<NoteEvent>>(128);
			for (int o = 0; o < 128; o++)
				ch.add(new ArrayList<>());
			noteons.add(ch);
		}
		this.assets = new ColorListAsset<>(app, this);
	}

	@Override
	public synchronized void init(MIDISequence seq) throws IOException, InvocationTargetException {
		super.init(seq);
		msNps = 0;
		msNpsLast = 0;
		tracks = seq.tracks.stream().map(RenderTrack::new).toArray(RenderTrack[]::new);
		for (var ch : noteons)
			for (var key : ch) {
				// shrink the list's capacity to a single element
				key.clear();
				key.add(null);
				key.trimToSize();
				key.clear();
			}
		assets.getColors(seq.noteTrackCount);
	}

	@Override
	protected void loadAssets() throws IOException, InvocationTargetException {
		AssetLoader.load(assets, resourcePack);
	}

	@Override
	public void update() {
		if (seq == null || !running)
			return;
		final long time = (long) calcTargetTime();
		while (rt.ms < time) {
			// Zeroes the `nps` slots for every ms passed since the last step, wrapping by array
			// length; a jump as long as the array clears all of it.
			if (msNps != msNpsLast) {
				if (msNps - msNpsLast < nps.length)
					for (long ms = msNpsLast + 1; ms <= msNps; ms++)
						nps[(int) (ms % nps.length)] = 0;
				else
					Arrays.fill(nps, 0);
			}
			// Applies every tempo change at this tick before the tick's length is computed.
			while (rt.bpmIdx < seq.tempos.size()) {
				var tempo = seq.tempos.get(rt.bpmIdx);
				if (tempo.tick != rt.tick)
					break;
				rt.bpmIdx++;
				rt.bpm = tempo.bpm;
			}
			Timing.start("noteoff");
			// Note-offs run before note-ons, so a note ending on the tick another starts on the
			// same key does not silence the new note.
			for (int i = 0; i < noteons.size(); i++) {
				var ch = noteons.get(i);
				for (int o = 0; o < ch.size(); o++) {
					var key = ch.get(o);
					// Runs backwards so `remove(j)` does not shift entries not yet checked.
					for (int j = key.size() - 1; j >= 0; j--) {
						var n = key.get(j);
						if (rt.tick == n.tick + n.gate) {
							key.remove(j);
							if (shouldSendMIDIMessage) {
								Timing.start("event");
								sendMessage(ShortMessage.NOTE_OFF | n.channel, n.note, 0);
								Timing.end("event");
							}
						}
					}
				}
			}
			Timing.end("noteoff");
			// Flushes the queued note-offs before this tick's note-ons are sent.
			if (shouldSendMIDIMessage)
				sendMessages();
			// The slot where this tick's note-ons are counted, taken from the ms before the tick
			// advances.
			final int npsIdx = (int) (rt.ms % 1000);
			Timing.start("noteon");
			for (int i = 0; i < tracks.length; i++) {
				var tr = tracks[i];
				while (tr.noteIdx < tr.track.notes.size()) {
					var n = tr.track.notes.get(tr.noteIdx);
					if (n.tick != rt.tick)
						break;
					tr.noteIdx++;
					noteons.get(n.channel).get(n.note).add(n);
					if (shouldSendMIDIMessage) {
						Timing.start("event");
						sendMessage(ShortMessage.NOTE_ON | n.channel, n.note, n.vel);
						Timing.end("event");
					}
					notes++;
					nps[npsIdx]++;
				}
			}
			Timing.end("noteon");
			// Advances by one tick's duration at the tempo just applied.
			rt.ms += 60000 / rt.bpm / seq.resolution;
			rt.tick++;
			msNpsLast = msNps;
			msNps = (long) rt.ms;
		}
		// Ends playback once the time is outside the sequence.
		if (!isTimeInSequence())
			close();
	}

	@Override
	public void render(Graphics2D g) {
		final AffineTransform t = g.getTransform();
		// One unit per cell, so the grid spans 128 keys by 16 channels whatever the size.
		g.scale(width / 128D, height / 16D);
		fillBackground(g, 0, 0, 128, 16);
		for (int y = 0; y < noteons.size(); y++) {
			var ch = noteons.get(y);
			for (int x = 0; x < ch.size(); x++) {
				var key = ch.get(x);
				if (!key.isEmpty()) {
					// The last-added note decides the color, so the most recent overlapping note
					// shows.
					g.setColor(assets.colorsGenerated.get(key.get(key.size() - 1).track));
					g.fillRect(x, y, 1, 1);
				}
			}
		}
		g.setTransform(t);
	}

	@Override
	public void clearImage() {
		noteons.forEach(ch -> ch.forEach(ArrayList::clear));
	}

	@Override
	public int calcPolyphony() {
		int poly = 0;
		for (int y = 0; y < noteons.size(); y++) {
			var ch = noteons.get(y);
			for (int x = 0; x < ch.size(); x++)
				poly += ch.get(x).size();
		}
		return poly;
	}

	@Override
	protected void onResize() {
		super.onResize();
		recreateBuffers();
	}

	@Override
	protected boolean resizeSupported() {
		return true;
	}
}
