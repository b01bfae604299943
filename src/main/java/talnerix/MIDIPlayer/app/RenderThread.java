/*
 * Drives the main display loop on its own thread. Each pass advances an ms clock and updates or
 * clears the renderer under rendererLock. It then wakes the MIDI thread, draws the renderer, the
 * overlays and the timed message rows into app.strategy, and sleeps to honour the FPS limit. The
 * five-slot message array is shared with other threads and guarded by its own monitor.
 * markRendererClear sets a flag that the next frame consumes.
 */
package talnerix.MIDIPlayer.app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.SwingUtilities;

import talnerix.MIDIPlayer.FPSCounter;
import talnerix.MIDIPlayer.FrameTimeTracker;
import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.config.MIDIPlayerConfig;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.render.DefaultProgressOverlay;
import talnerix.MIDIPlayer.render.ProgressOverlay;
import talnerix.MIDIPlayer.render.RenderUtils;
import talnerix.MIDIPlayer.render.StatisticsOverlay;
import talnerix.MIDIPlayer.render.WindowsProgressOverlay;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;

public class RenderThread extends Thread {
	/**
	 * Held for the whole of each frame in render, so whoever holds it excludes a frame in
	 * progress.
	 */
	public final Object rendererLock = new Object();

	private final MIDIPlayerApp app;

	/**
	 * The loop exits once this is false; a fatal error or the close action of the error dialog
	 * clears it.
	 */
	boolean running;

	/**
	 * Consumed once per request: that frame clears the image instead of advancing the renderer's
	 * time.
	 */
	private boolean clear;
	/**
	 * Milliseconds accumulated since start; msLast holds its value at the previous frame, and
	 * nextUpdate is the next scheduled frame on the same scale.
	 */
	private double ms;
	private double msLast;
	private long nsLast;
	private double nextUpdate;

	private final FPSCounter fps = new FPSCounter();
	private final FrameTimeTracker frameTimes = new FrameTimeTracker(200);
	private final FrameTimeTracker frameIntervals = new FrameTimeTracker(200);
	private final FrameTimeTracker desyncTimes = new FrameTimeTracker(200);

	private final Rectangle overlayBoundary = new Rectangle();
	private final StatisticsOverlay renderStatsOverlay;
	private final StatisticsOverlay midiStatsOverlay;
	private final StatisticsOverlay desyncStatsOverlay;
	private final ProgressOverlay progressOverlay;

	/**
	 * Message rows are 20 px tall, stacked from the top of the screen by slot index.
	 */
	private final Message[] msgs = new Message[5];

	public RenderThread(MIDIPlayerApp app) {
		super("UMP Render Thread");
		this.app = app;

		renderStatsOverlay = new StatisticsOverlay(  "Render", fps, frameTimes, new Color(0xFF4444)).withSecondary(frameIntervals);
		// Without a MIDI thread the MIDI overlay has no counter or timings to show.
		if(app.threadMidi == null) midiStatsOverlay = new StatisticsOverlay(    "MIDI",   null,               null, new Color(0x44FF44));
		else midiStatsOverlay = new StatisticsOverlay(                          "MIDI",   app.threadMidi.fps, app.threadMidi.frameTimes, new Color(0x44FF44));
		desyncStatsOverlay = new StatisticsOverlay("Desync", null, desyncTimes, new Color(0x44FFFF));

		progressOverlay = AprilFeatures.isEnabled() ? new WindowsProgressOverlay(app) : new DefaultProgressOverlay(app);
	}

	@Override
	public synchronized void start() {
		running = true;
		ms = 0.0D;
		msLast = 0.0D;
		// Reset here so the first frame's delta is measured from the moment the thread starts.
		nsLast = System.nanoTime();
		nextUpdate = 0.0D;
		super.start();
	}

	@Override
	public void run() {
		try {
			while(running) {
				long nsNow = System.nanoTime();
				ms += (nsNow - nsLast) / 1000000d;
				render();
				msLast = ms;
				nsLast = nsNow;

				// Scheduling example: with wait 16.7 and ms 100, nextUpdate goes 100 to 116.7 and
				// the thread sleeps 16 ms. If the thread falls 200 ms or more behind, nextUpdate
				// jumps to ms so it does not race to catch up.
				double wait = app.fpsLimitWait;
				if(wait == 0 && !app.getRenderer().isRunning()) {
					wait = 5d; // When renderer isn't playing, don't render so fast; cap to 200 FPS
				}
				if(wait > 0) {
					nextUpdate += wait;
					if(nextUpdate - ms >= 1) {
						try {
							Thread.sleep((long)(nextUpdate - ms));
						} catch(InterruptedException ignored) {}
					} else {
						if(ms >= nextUpdate + 200) {
							// Too far behind schedule, resync
							nextUpdate = ms;
						}
					}
				} else {
					// With no limit the schedule follows the clock, so turning a limit on later
					// starts from now.
					nextUpdate = ms;
				}
			}
		} catch(Throwable ex) {
			// Errors that escape render end the loop, and the app is stopped after the dialog is
			// shown on the Swing thread.
			running = false;
			SwingUtilities.invokeLater(() -> {
				new ErrorDialog(app, "error.unexpectedFatal")
					.withErrorReport(ex)
					.withDefaultActionName(app.lang.get("error.action.close"))
					.pack()
					.setVisible(true);
				// Since we're closing...
				app.stop();
			});
		}
	}

	/**
	 * Messages are aged here by the same ms delta the run loop measured, before anything is drawn.
	 */
	synchronized void render() {
		try {
			AbstractMIDIRenderer r = app.getRenderer();

			synchronized(rendererLock) {
				if(clear) {
					clear = false;
					r.clearImage();
				} else {
					r.setTime(System.nanoTime());
					r.update();
				}

				// Wakes the MIDI thread once per rendered frame while playing.
				if(r.isRunning() && app.threadMidi != null)
					synchronized(app.threadMidi.lockSleep) {
						app.threadMidi.lockSleep.notify();
					}

				float msChanged = (float)(ms - msLast);

				// Positive when the MIDI thread's sequence time is ahead of the renderer's.
				if(app.threadMidi != null) desyncTimes.addFrame(app.threadMidi.getSequenceTime() - r.getSequenceTime());

				synchronized(msgs) {
					for(int i = 0; i < msgs.length; i ++) {
						if(msgs[i] != null) {
							msgs[i].time -= msChanged;
							if(msgs[i].time <= 0F) msgs[i] = null;
						}
					}
				}

				Timing.start("RenderThreadLoop");
				// Buffer-strategy loop: a restored buffer is redrawn without showing, and a buffer
				// lost after showing is drawn again.
				do {
					Graphics2D g = (Graphics2D)app.strategy.getDrawGraphics();
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					renderScreen(g);
					renderMessages(g);
					g.dispose();

					if(!app.strategy.contentsRestored()) {
						app.strategy.show();
						if(!app.strategy.contentsLost()) break;
					}
				} while(true);
			}
			Timing.end("RenderThreadLoop");
		} catch(Throwable ex) {
			// A failure after running was cleared is treated as shutdown noise.
			if(!running) {
				System.out.println("RenderThread caught exception but running was false, assuming app is closing and we can ignore this - " + ex);
				return;
			}
			// Non-fatal: the loop keeps running unless the dialog's close action is chosen.
			new ErrorDialog(app, "error.unexpected")
				.withErrorReport(ex)
				.withAction(app.lang.get("error.action.close"), () -> {
					running = false;
					SwingUtilities.invokeLater(app::close);
				})
				.showLater(true);
		}
	}

	public void renderScreen(Graphics2D g) {
		AbstractMIDIRenderer r = app.getRenderer();
		MIDIPlayerConfig config = app.getConfig();

		// Frame time covers only the renderer's draw, not the overlays.
		fps.startFrame();
		Timing.start("render");
		r.render(g);
		Timing.end("render");
		fps.endFrame();
		frameTimes.addFrame(fps.getLastFrameTime());
		frameIntervals.addFrame(fps.getLastFrameInterval());

		int xCenter = r.width / 2;
		int statsOverlayY = 0;

		g.setFont(RenderUtils.FONT);
		// The info overlay is drawn at its configured origin. Its height pushes the statistics
		// overlays down only when that origin is TOP_LEFT. Height is scaled with the drawing, e.g.
		// 100 px at scale 0.5 adds 50.
		if(config.render.overlay.info.type != null) {
			OverlayOrigin pos = config.render.overlay.info.position;
			AffineTransform t = g.getTransform();
			r.getOverlayBoundary(overlayBoundary);
			g.translate(pos.getX(overlayBoundary, 0), pos.getY(overlayBoundary, 0));

			float s = config.render.overlay.info.getScale();
			if(s == 1F) {
				statsOverlayY += config.render.overlay.info.type.render(app, r, g, pos);
			} else {
				g.scale(s, s);
				statsOverlayY += config.render.overlay.info.type.render(app, r, g, pos) * s;
			}

			g.setTransform(t);
			if(pos != OverlayOrigin.TOP_LEFT) statsOverlayY = 0;
		}

		statsOverlayY = renderStatsOverlay.render(g, statsOverlayY, config.render.overlay.statistics.render);
		if(midiStatsOverlay != null) statsOverlayY = midiStatsOverlay.render(g, statsOverlayY, config.render.overlay.statistics.midi);
		if(desyncStatsOverlay != null) statsOverlayY = desyncStatsOverlay.render(g, statsOverlayY, config.render.overlay.statistics.desync);

		MIDISequence seq = r.getSequence();
		// The banner shows before the start time. Alpha is the remaining nanoseconds over 200 ms,
		// capped at 1, so 100 ms before start gives 0.5.
		if(seq != null && (r.getTime() - r.getTimeStart() < 0)) {
			float a = Math.min(1F, (r.getTimeStart() - r.getTime()) / (float)200_000_000);
			int yCenter = r.height / 2;
			g.setColor(new Color(1F, 1F, 1F, a));
			g.fillRect(0, yCenter - 70, r.width, 140);
			g.setFont(RenderUtils.FONT);
			g.setColor(new Color(0F, 0F, 0F, a));
			RenderUtils.drawCenteredString(g, "NOW PLAYING", xCenter, yCenter - 20);
			g.setFont(RenderUtils.FONT_HUGE);
			RenderUtils.drawCenteredString(g, seq.name, xCenter, (yCenter - 15) + g.getFontMetrics().getHeight());
			g.setFont(RenderUtils.FONT);
		}

		// The progress overlay is cleared whenever no progress is active.
		Progress prog = app.getProgress();
		if(prog == null) {
			progressOverlay.clear();
		} else {
			progressOverlay.render(g, prog);
		}
	}

	public synchronized void renderMessages(Graphics2D g) {
		AbstractMIDIRenderer r = app.getRenderer();
		int xCenter = r.width / 2;

		// Render messages!
		synchronized(msgs) {
			for(int i = 0; i < msgs.length; i ++) {
				if(msgs[i] != null) {
					float t = msgs[i].time;
					if(!(t <= 0F)) {
						// During the first 200 ms the background shifts from yellow to white
						// (duration 3000, t 2900 gives blue 0.5); in the last 200 ms it fades out.
						if(t > msgs[i].duration - 200F)
							g.setColor(new Color(1F, 1F, (msgs[i].duration - t) / 200F));
						else if(t < 200F)
							g.setColor(new Color(1F, 1F, 1F, t / 200F));
						else
							g.setColor(Color.WHITE);
						g.fillRect(0, i * 20, r.width, 20);
						// Text stays solid black until the final 200 ms, then fades with the
						// background.
						g.setColor(t > 200F ? Color.BLACK : new Color(0F, 0F, 0F, t / 200F));
						RenderUtils.drawCenteredString(g, msgs[i].msg, xCenter, i * 20 + 16);
					}
				}
			}
		}
	}

	public void markRendererClear() {
		clear = true;
	}

	Message addMessage(String msg) {
		return addMessage(msg, 3000);
	}

	Message addMessage(String msg, float time) {
		Message m = new Message(msg, time);

		// Fills the first empty slot. When all are full it replaces the message with least time
		// left, e.g. times 2500, 100, 3000, 900, 1800 replace slot 1.
		int replace = 0;
		synchronized(msgs) {
			for(int i = 0; i < msgs.length; i ++) {
				if(msgs[i] == null) {
					msgs[i] = m;
					return m;
				} else {
					if(msgs[i].time < msgs[replace].time) replace = i;
				}
			}
			msgs[replace] = m;
		}
		return m;
	}

	void fadeOutAllMessages() {
		synchronized(msgs) {
			// Caps remaining time at 400 ms, so every message ends soon while its normal 200 ms
			// fade still plays; shorter ones keep their time.
			for(int i = 0; i < msgs.length; i ++) if(msgs[i] != null) msgs[i].time = Math.min(400F, msgs[i].time);
		}
	}

	static class Message {
		String msg;
		/**
		 * duration keeps the initial time for the fade maths, while time counts down.
		 */
		float duration, time;

		public Message(String msg, float time) {
			this.msg = msg;
			this.duration = time;
			this.time = time;
		}
	}
}
