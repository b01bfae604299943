package talnerix.MIDIPlayer.app;

import java.util.ArrayList;

import javax.sound.midi.ShortMessage;

import talnerix.MIDIPlayer.FPSCounter;
import talnerix.MIDIPlayer.FrameTimeTracker;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.render.RenderTime;
import talnerix.MIDIPlayer.render.RenderTrack;

/**
 * Plays the loaded sequence by sending MIDI messages tick by tick, keeping rt.ms in step with
 * elapsed play time.
 */
public class MIDIThread extends Thread {

	private final MIDIPlayerApp app;

	final Object lockSleep = new Object();

	/**
	 * Is this thread running?
	 * If this is {@code false}, this thread will stop eventually.
	 */
	volatile boolean running;

	/**
	 * Is the current song reset requested?
	 */
	volatile boolean resetMarked;

	/**
	 * Render time
	 */
	private final RenderTime rt;

	/**
	 * Current noteons, indexed by note
	 */
	private final ArrayList<ArrayList<NoteEvent>> noteons;

	/**
	 * Current track index data, for each track
	 */
	private RenderTrack[] tracks;


	final FPSCounter fps = new FPSCounter();
	final FrameTimeTracker frameTimes = new FrameTimeTracker(200);

	public MIDIThread(MIDIPlayerApp app) {
		super("UMP MIDI Thread");

		this.app = app;
		this.rt = new RenderTime();

		// Holds one list of sounding notes per MIDI note number 0 to 127. A note outside that
		// range fails in noteons.get.
		this.noteons = new ArrayList<>(128);
		for (int i = 0; i < 128; i++) {
			noteons.add(new ArrayList<>(1));
		}
	}


	@Override
	public synchronized void start() {
		// Set before starting, so run() does not read false and exit at once.
		running = true;
		super.start();
	}


	@Override
	public void run() {
		while (running) {
			fps.startFrame();

			final var renderer = app.getRenderer();
			final var seq = renderer.getSequence();
			if (seq != null) {
				boolean advanced = false;
				final long now = System.nanoTime();

				// Elapsed play time in ms, minus paused time. While paused, the current pause is
				// also subtracted so time stands still. Example: started 10 s ago with 2 s paused
				// at speed 1.5 gives (10000 - 2000) * 1.5 = 12000 ms.
				double time = (now - renderer.getTimeStart()
						- renderer.getPauseDuration()) / 1000000.0;
				time = renderer.isPaused()? time - (now - renderer.getLastPausedAt()) / 1000000.0 : time;
				time *= renderer.getSpeed();

				if (AprilFeatures.isEnabled() && AprilFeatures.getWeight().ordinal() <= AprilFeatures.Weight.LIGHT.ordinal()) {
					// Just use the renderer's sequence time.
					time = renderer.getSequenceTime();
				}

				// Processes one tick per pass until the tick clock catches up, stopping early on
				// reset or shutdown.
				while (!resetMarked && running && rt.ms < time) {
					if (renderer.isLoop() && rt.tick >= seq.getLength()) {
						rt.reset(false);

						// unsound the current notes
						for (var key : noteons) {
							for (var n : key) {
								renderer.sendMessage(ShortMessage.NOTE_OFF | n.channel, n.note, 0);
							}
							key.clear();
						}

						// reset tracks' indices
						for (var tr : tracks) {
							tr.resetIndex();
						}
					}

					// check and apply bpm changes
					while (rt.bpmIdx < seq.tempos.size()) {
						final var tempo = seq.tempos.get(rt.bpmIdx);
						if (tempo.tick != rt.tick) {
							break;
						}

						rt.bpmIdx++;
						rt.bpm = tempo.bpm;
					}

					// stop notes that are currently playing
					for (int i = 0; i < noteons.size(); i++) {
						final var key = noteons.get(i);
						for (int o = key.size()-1; o >= 0; o--) {
							final var n = key.get(o);
							if (rt.tick == n.tick + n.gate) {
								key.remove(o);

								// send note off
								renderer.sendMessage(ShortMessage.NOTE_OFF | n.channel, n.note, 0);
							}
						}
					}

					// send raw messages
					for (int i = 0; i < tracks.length; i++) {
						final var tr = tracks[i];

						while (tr.messageIdx < tr.track.messages.size()) {
							final var msg = tr.track.messages.get(tr.messageIdx);
							if (msg.tick != rt.tick) {
								break;
							}

							tr.messageIdx++;
							renderer.sendMessage(msg.message);
						}
					}

					// add and send note on
					for (int i = 0; i < tracks.length; i++) {
						final var tr = tracks[i];

						while (tr.noteIdx < tr.track.notes.size()) {
							final var n = tr.track.notes.get(tr.noteIdx);
							if (n.tick != rt.tick) {
								break;
							}

							tr.noteIdx++;
							noteons.get(n.note).add(n);

							// send note on
							renderer.sendMessage(ShortMessage.NOTE_ON | n.channel, n.note, n.vel);
						}
					}

					// increment time
					rt.tick++; // ms will accumulate a floating-point error
					// Example: 120 bpm at resolution 480 gives 60000 / 120 / 480 ≈ 1.04 ms per
					// tick.
					rt.ms += 60000.0 / rt.bpm / seq.resolution;

					advanced = true;
				}

				/*
				 * give a break for 1ms (or until notified).
				 */
				if (!advanced && running) {
					synchronized (lockSleep) {
						try {
							lockSleep.wait(1);
						} catch (InterruptedException e) {
						}
					}
				}
			}

			fps.endFrame();
			frameTimes.addFrame(fps.getLastFrameTime());

			// pause if renderer is stopped
			if (!running) return;
			if (!renderer.isRunning()) {
				System.out.println("MIDIThread waiting (reset=" + resetMarked + ",renderer=" + renderer.isRunning() + ")");
				// Blocks until another thread starts the renderer (or stops this thread) and calls notify
				// on this thread object; checked under the lock, so a notify before the wait is not lost.
				synchronized (this) { while (running && !app.getRenderer().isRunning()) try { wait(); } catch (InterruptedException e) {} }
				System.out.println("MIDIThread notified");
			}

			// break if reset
			if (resetMarked || !renderer.isRunning()) {
				resetMarked = false;
				rt.reset();

				// update tracks to reflect a new sequence
				final var r = app.getRenderer();
				if (r.isRunning()) {
					tracks = r.getSequence().tracks.stream().map(RenderTrack::new).toArray(RenderTrack[]::new);
				}
			}

		}
	}


	public double getSequenceTime() {
		return rt.ms;
	}

}
