/*
 * Draws a piano roll that scrolls right to left: time runs along x and key number along y, and the
 * center line marks playback time. `generateFrames` moves the `rtBar` cursor ahead of playback and
 * turns each started note into a bar with a start frame and a length in frames. It then writes one
 * 128-entry column per frame, holding the track index of the bar covering each key. `render`
 * shifts the cached image left, paints only the new columns at the right edge, then scales it to
 * the view and overlays held notes and the cursor line.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.Receiver;

import talnerix.MIDIPlayer.AssetLoader;
import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderTrack;

public class HorizontalMIDIRenderer extends AbstractBufferedMIDIRenderer {
	protected final Assets assets;
	/**
	 * How far ahead of playback frames are built, in ms: half the view width in columns times
	 * `renderInterval`.
	 */
	protected double msWidth;
	protected double msNextFrame;
	/**
	 * One list per key of bars that still reach upcoming frames; a bar's `y` is its start frame
	 * and `h` its length in frames.
	 */
	protected final ArrayList<ArrayList<NoteEvent>> noteonsBar;
	private int[] lastNoteIdx;
	private final AffineTransform transform;

	public HorizontalMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
		super(app, width, height, true, transparent, r);
		assets = new Assets(app);
		noteonsBar = new ArrayList<>(128);
		for (int i = 0; i < 128; i++)
			noteonsBar.add(new ArrayList<>(1));
		// Maps key rows to screen: y' = height - y*height/128, so key 0 is at the bottom, key 127
		// at the top, each key height/128 pixels tall, with x unscaled.
		transform = new AffineTransform(1, 0, 0, height / -128F, 0, height);
	}

	@Override
	protected BufferInfo[] getBuffers() {
		// Two width×128 images with one pixel per frame column and key row; `render` draws into
		// one while copying the last result from the other.
		return new BufferInfo[] {
				new BufferInfo(width, 128, isTransparent),
				new BufferInfo(width, 128, isTransparent)
		};
	}

	@Override
	public synchronized void init(MIDISequence seq) throws IOException, InvocationTargetException {
		super.init(seq);
		tracks = seq.tracks.stream().map(RenderTrack::new).toArray(RenderTrack[]::new);
		lastNoteIdx = new int[tracks.length];
		assets.getColors(seq.noteTrackCount);
		for (var key : noteonsBar) {
			key.clear();
			key.trimToSize();
		}
	}

	@Override
	public synchronized void start() {
		super.start();
		// For example, width 800 and `renderInterval` 2 give 800 ms, and starting `msNextFrame` at
		// -800 means frames 0..400 already exist at time 0, filling the right half.
		msWidth = width / 2F * renderInterval;
		msNextFrame = -msWidth;
		Arrays.fill(lastNoteIdx, 0);
	}

	@Override
	protected void loadAssets() throws IOException, InvocationTargetException {
		AssetLoader.load(assets, resourcePack);
	}

	@Override
	protected int getFramesSize() { return width; }

	@Override
	protected void generateFrames(double time) {
		while (time >= msNextFrame) {
			Timing.start("frame");
			// Reads notes until `rtBar` is `msWidth` past this frame's time, so a note gets a
			// start frame of roughly its ms divided by `renderInterval`.
			while (rtBar.ms < msNextFrame + msWidth) {
				tickBpm(rtBar);
				for (int i = 0; i < tracks.length; i++) {
					var tr = tracks[i];
					while (tr.noteIdxBar < tr.track.notes.size()) {
						var n = tr.track.notes.get(tr.noteIdxBar);
						if (rtBar.tick != n.tick)
							break;
						tr.noteIdxBar++;
						processBarNote(n);
					}
				}
				rtBar.tick++;
				// Milliseconds per tick at the current tempo, e.g. 60000/120/480 ≈ 1.04 ms.
				rtBar.ms += 60000 / rtBar.bpm / seq.resolution;
			}
			final var f = advanceFrame();
			for (int i = 0; i < noteonsBar.size(); i++) {
				var key = noteonsBar.get(i);
				if (!key.isEmpty())
					for (int j = key.size() - 1; j >= 0; j--) {
						var n = key.get(j);
						if (frame >= n.y && frame <= n.y + n.h) {
							f[i] = n.track;
							break;
						}
					}
			}
			msNextFrame += renderInterval;
			frame++;
			// Runs after `frame++`, so a bar is dropped once the next frame is past its last
			// column.
			noteonsBar.forEach(key -> key.removeIf(n -> frame > n.y + n.h));
			Timing.end("frame");
		}
	}

	@Override
	public void render(Graphics2D g) {
		if (framesGenerated > 0) {
			// The image finished last time becomes source [1] and the other becomes the target.
			Utils.swap(bufferVolatile, 0, 1);
			int renderWidth = Math.min(framesGenerated, width);
			do {
				// If a buffer had to be recreated or was lost, every stored frame is redrawn
				// rather than only the pending ones.
				final boolean shouldRenderAll = !validateAllVolatileBuffers();
				if (shouldRenderAll)
					framesGenerated = renderWidth = frames.length;
				Graphics2D vg = bufferVolatile[0].createGraphics();
				// `Src` replaces pixels, so translucent background colors do not blend with stale
				// content.
				vg.setComposite(AlphaComposite.Src);
				// shift the previous image left
				if (framesGenerated == renderWidth)
					vg.drawImage(bufferVolatile[1].getImage(), -renderWidth, 0, null);
				// draw the new frames at the right edge
				fillBackground(vg, width - renderWidth, 0, renderWidth, 128);
				// Walks the frame ring backwards from `framesGeneratedIdx`: that frame lands in
				// the rightmost column, older ones go leftward, and index 0 wraps to the last
				// slot.
				int fi = framesGeneratedIdx;
				for (int i = 0; i < renderWidth; i++) {
					final int x = width - 1 - i;
					Integer[] frame = frames[fi];
					for (int y = 0; y < frame.length; y++)
						if (frame[y] != null) {
							vg.setColor(assets.colorsGenerated.get(frame[y]));
							vg.fillRect(x, y, 1, 1);
						}
					if (fi == 0)
						fi = frames.length - 1;
					else
						fi--;
				}
				vg.dispose();
			} while (bufferVolatile[0].getImage().contentsLost());
			// Marks pending frames as consumed, so the next call only shifts by newly generated
			// columns.
			framesGenerated = 0;
		}
		fillBackground(g, 0, 0, width, height);
		final AffineTransform t = g.getTransform();
		g.setTransform(transform);
		g.drawImage(bufferVolatile[0].getImage(), 0, 0, null);
		for (var key : noteons)
			for (var n : key) {
				g.setColor(assets.colorsHold.get(n.track));
				// A held note starts at width + y - frame, so one whose start frame is half a
				// width behind the newest frame sits on the center line; width h+1 matches the
				// inclusive bar span.
				g.fillRect(width + n.y - frame, n.note, n.h + 1, 1);
			}
		// Cursor at the horizontal center, red while paused.
		g.setColor(isPaused() ? Color.RED : Color.WHITE);
		g.fillRect(width / 2, 0, 1, height);
		g.setTransform(t);
	}

	@Override
	public void clearImage() {
		clearFrames();
	}

	private void processBarNote(NoteEvent n) {
		// Sums note length across tempo changes: each span adds 60000/bpm times its ticks, divided
		// by resolution at the end.
		double msGate = 0;
		if (rtBar.bpmIdx < seq.tempos.size()) {
			long tickLastBpm = n.tick, tickNoteOff = n.tick + n.gate;
			int bpmBarIdx = rtBar.bpmIdx;
			double lastBpm = rtBar.bpm;
			boolean complete = false;
			for (; bpmBarIdx < seq.tempos.size(); bpmBarIdx++) {
				var t = seq.tempos.get(bpmBarIdx);
				if (t.tick >= tickNoteOff) {
					// The next tempo change is at or after note-off, so the remaining ticks use
					// the last tempo and the loop ends.
					msGate += (60000 / lastBpm) * (tickNoteOff - tickLastBpm);
					complete = true;
					break;
				}
				msGate += (60000 / lastBpm) * (t.tick - tickLastBpm);
				tickLastBpm = t.tick;
				lastBpm = t.bpm;
			}
			// No tempo change reached the note-off, so the rest uses the last tempo seen.
			if (!complete)
				msGate += (60000 / lastBpm) * (tickNoteOff - tickLastBpm);
		} else
			msGate = (60000 / rtBar.bpm) * n.gate;
		n.y = frame;
		// For example, 120 bpm, resolution 480, a gate of 960 ticks and `renderInterval` 2 give
		// 480000/480 = 1000 ms, or 500 frames.
		n.h = (int) (msGate / seq.resolution / renderInterval);
		noteonsBar.get(n.note).add(n);
	}

	/**
	 * Keeps the base track colors in `colorsHold` for held notes and darkens `colorsGenerated` for
	 * scrolled bars.
	 */
	private class Assets extends ColorListAsset<HorizontalMIDIRenderer> {
		final ArrayList<Color> colorsHold = new ArrayList<>();

		Assets(MIDIPlayerApp app) {
			super(app, HorizontalMIDIRenderer.this);
		}

		@Override
		public void getColors(int colors) {
			super.getColors(colors);
			colorsHold.clear();
			// Copied before darkening so held notes stay brighter than their trailing bars.
			colorsHold.addAll(colorsGenerated);
			final int l = colorsGenerated.size();
			for (int i = 0; i < l; i++)
				colorsGenerated.set(i, colorsGenerated.get(i).darker());
		}
	}
}
