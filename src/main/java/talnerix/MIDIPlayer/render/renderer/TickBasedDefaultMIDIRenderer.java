/*
 * Draws falling notes with frames spaced in ticks rather than milliseconds, so bar sizes ignore
 * tempo. `start` turns `renderInterval` into ticks per frame and computes how many ticks ahead
 * `rtBar` must read. `generateFrames` then builds bars and columns from tick positions.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.util.ArrayList;

import javax.sound.midi.Receiver;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.render.RenderTrack;

public class TickBasedDefaultMIDIRenderer extends AbstractDefaultMIDIRenderer {
	private double tickHeight;
	private double tickNextFrame;

	public TickBasedDefaultMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
		super(app, width, height, transparent, r);
	}

	@Override
	public synchronized void start() {
		super.start();
		// Ticks per frame, taking `renderInterval` as ms at 120 bpm; for example, resolution 480
		// and 2 ms give 480/250 = 1.92.
		renderInterval = seq.resolution / (500D / renderInterval);
		final double msTick = (60000D / rtBar.bpm) / seq.resolution;
		final double msHeight = (height - keyboardHeight) * (msTick * renderInterval);
		// `msTick` cancels, leaving visible rows times ticks per frame: the lookahead in ticks.
		tickHeight = msHeight / msTick;
		tickNextFrame = 0;
	}

	protected void processBarNote(NoteEvent n) {
		// For example, tick 96 at 1.92 ticks per frame starts at frame 51.
		n.y = (int) (n.tick / renderInterval) + 1;
		n.h = (int) (n.gate / renderInterval);
		noteonsBar.get(n.note).add(n);
	}

	@Override
	protected void generateFrames(double time) {
		// Reads ahead until `rtBar` is `tickHeight` ticks past playback.
		while (rt.tick + tickHeight >= rtBar.tick) {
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
			rtBar.ms += (60000D / rtBar.bpm) / seq.resolution;
		}
		while (rtBar.tick >= tickNextFrame) {
			Timing.start("frame");
			final Integer[] f = advanceFrame();
			for (int i = 0; i < noteonsBar.size(); i++) {
				var key = noteonsBar.get(i);
				if (!key.isEmpty())
					for (int o = key.size() - 1; o >= 0; o--) {
						var n = key.get(o);
						// For example, y 10, h 6 and frame 12 store the track with distance min(2,
						// 4) = 2.
						if (this.frame >= n.y && this.frame <= n.y + n.h) {
							// low 16 bits: track, upper bits: distance to the nearest end of the note
							f[i] = n.track & 0xffff | Math.min(this.frame - n.y, n.y + n.h - this.frame) << 16;
							break;
						}
					}
			}
			tickNextFrame += renderInterval;
			frame++;
			final int l = noteonsBar.size();
			for (int i = 0; i < l; i++)
				noteonsBar.get(i).removeIf(n -> frame > n.y + n.h);
			Timing.end("frame");
		}
	}

	@Override
	protected void onResize() {
		super.onResize();
		final double msTick = (60000D / rtBar.bpm) / seq.resolution;
		final double msHeight = (height - keyboardHeight) * (msTick * renderInterval);
		tickHeight = msHeight / msTick;
		// Restarts frame building at the playback tick, since the lookahead and image size
		// changed.
		frame = (int) Math.floor(rt.tick / renderInterval);
		tickNextFrame = rt.tick;
		recreateBuffers();
	}

	@Override
	protected boolean resizeSupported() {
		return true;
	}
}
