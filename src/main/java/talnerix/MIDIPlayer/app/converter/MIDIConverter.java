/*
 * Renders a MIDI sequence frame by frame into an ARGB image and streams each frame as raw RGB or
 * RGBA bytes into the stdin of an ffmpeg process, which encodes the video. The setters configure
 * size, fps, transparency, credit, preroll, extra arguments and audio before `run`, which blocks
 * until encoding ends and returns the exit code. While `run` executes, other threads can call
 * `stop`, `setSpeedLimit` and the `getTime`, `getProgress`, `getSpeed` and `getImage` readers.
 * Pacing shares `nextRender` under `pacingLock`.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.config.MIDIPlayerConfig;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.render.RenderUtils;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;

public class MIDIConverter {

	private final MIDIPlayerApp app;

	private AbstractMIDIRenderer renderer;
	private BufferedImage img;
	private Graphics2D g;

	private boolean transparent;

	private int width;
	private int height;
	private int fps;
	private boolean credit;
	private int preroll;
	private List<String> args;

	private MIDISequence seq;

	/**
	 * Volatile so that `stop` on another thread ends both the frame loop and the pacing wait.
	 */
	private volatile boolean running;

	private long msStart;
	/**
	 * Output duration in ms: the sequence length, plus preroll, plus one extra second.
	 */
	private double length;
	private double ms;

	private int frame;

	private long lastNanos;
	/**
	 * Ring buffer of the last ten frame durations in ms, where -1 marks a slot not yet filled.
	 */
	private final int[] time = new int[10];
	private int timeIdx;

	/**
	 * Wall-clock ms before which the next frame may not start while a speed limit is active.
	 */
	volatile double nextRender;
	/** Held while nextRender is advanced or reset, so a reset from setSpeedLimit is not lost. */
	private final Object pacingLock = new Object();

	private File audio;

	/**
	 * Multiple of real-time speed; a value of 0 or less turns pacing off.
	 */
	private volatile double speedLimit;

	public MIDIConverter(MIDIPlayerApp app) {
		this.app = app;
	}

	public synchronized MIDIConverter setTransparent(boolean transparent) {
		this.transparent = transparent;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public synchronized MIDIConverter setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public synchronized MIDIConverter setFps(int fps) {
		this.fps = fps;
		return this;
	}

	public synchronized MIDIConverter setCredit(boolean credit) {
		this.credit = credit;
		return this;
	}

	public synchronized MIDIConverter setPreroll(int preroll) {
		this.preroll = preroll;
		return this;
	}

	public synchronized MIDIConverter setArgs(List<String> args) {
		this.args = args;
		return this;
	}

	public double getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(double speedLimit) {
		synchronized (pacingLock) {
			this.speedLimit = speedLimit;
			// Restarting the target from now makes the new rate count from the present, not from a
			// backlog built up at the old rate.
			nextRender = System.currentTimeMillis();
		}
	}

	public void setAudio(File audio) {
		this.audio = audio;
	}

	/**
	 * `setSize`, `setFps` and `setArgs` must have been called first, because `createCommand` adds
	 * every entry of `args`.
	 */
	public synchronized int run(MIDISequence seq, File ffmpeg, File out)
			throws Exception {
		running = true;

		msStart = System.currentTimeMillis();
		nextRender = msStart;

		Process proc = null;
		try {
			// With credit on, the fixed overlay preroll gives the credit card its own span of
			// time.
			int preroll = credit ? RenderingOptions.OVERLAY_FORCED_PREROLL : this.preroll;

			this.seq = seq;

			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			img.setAccelerationPriority(1);
			g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// Example: a 60,000 ms sequence with a 3000 ms preroll gives a length of 64,000.
			length = seq.calcLengthMilliseconds() + preroll + 1000;

			frame = 0;
			ms = 0;

			// FPS stat
			Arrays.fill(time, -1);
			timeIdx = 0;

			renderer = app.createRenderer(width, height, transparent, null);

			// Renderer time is in nanoseconds, so preroll ms is multiplied by 1,000,000.
			renderer.setTimeStart(preroll * 1_000_000L);
			renderer.setResourcePack(app.getResourcePack());
			renderer.start(seq);
			renderer.clearImage();
			renderer.render(g);

			ProcessBuilder pb = new ProcessBuilder(createCommand(ffmpeg, out, preroll));
			// ffmpeg's log goes straight to this process's output, so no pipe has to be drained to
			// keep ffmpeg from stalling.
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			proc = pb.start();
			// One byte per channel, 3 for rgb24 or 4 for rgba, which matches `-pix_fmt`; 1920×1080
			// RGB uses 6,220,800 bytes per frame.
			byte[] buf = new byte[renderer.width * renderer.height
					* (transparent ? 4 : 3)];
			Rectangle overlayBoundary = new Rectangle();

			lastNanos = System.nanoTime();
			// The condition tests the previous frame's `ms`, so the last frame written can fall at
			// or past `length`.
			while (running && ms < length) {
				// Time comes from the frame count, so it does not drift; at 60 fps, frame 90 is at
				// 1500 ms.
				ms = (double) frame / fps * 1000;

				renderer.setTime((long) (ms * 1_000_000));
				renderer.update();

				// render
				g.setComposite(AlphaComposite.Src);
				renderer.render(g);
				g.setComposite(AlphaComposite.SrcOver);

				// render overlay
				MIDIPlayerConfig.ConfigOverlayInfo showInfo = app.getConfig().render.overlay.info;
				if (showInfo.type != null) {
					g.setFont(RenderUtils.FONT);
					OverlayOrigin pos = app.getConfig().render.overlay.info.position;
					AffineTransform t = g.getTransform();
					renderer.getOverlayBoundary(overlayBoundary);
					g.translate(pos.getX(overlayBoundary, 0),
							pos.getY(overlayBoundary, 0));
					float s = showInfo.getScale();
					if (s == 1) {
						showInfo.type.render(app, renderer, g, pos);
					} else {
						g.scale(s, s);
						// Shrinking the boundary by the scale lets the overlay lay out in scaled
						// units; with s=2, an 800-wide boundary becomes 400.
						overlayBoundary.width /= s;
						overlayBoundary.height /= s;
						showInfo.type.render(app, renderer, g, pos);
					}
					g.setTransform(t);
				}

				// render credit stuffs
				if (credit && ms < preroll) {
					// Opaque until the last 200 ms of preroll, then fades out linearly; with
					// preroll 3000 at ms 2900, a=0.5.
					float a = Math
							.min(1, (preroll - (float) ms) / 200);
					int xCenter = renderer.width / 2;
					int yCenter = renderer.height / 2;
					g.setColor(new Color(1, 1, 1, a));
					g.fillRect(0, yCenter - 70, renderer.width, 140);
					g.setFont(RenderUtils.FONT);
					g.setColor(new Color(0, 0, 0, a));
					RenderUtils.drawCenteredString(g,
							"Rendered on SampleAuthor's Ultralight MIDIPlayer "
									+ MIDIPlayerApp.VERSION,
							xCenter, yCenter - 20);
					g.setFont(RenderUtils.FONT_HUGE);
					RenderUtils.drawCenteredString(g,
							renderer.getSequence().name, xCenter,
							yCenter - 15 + g.getFontMetrics().getHeight());
				}

				// to stream
				int[] bufInt = ((DataBufferInt) img.getRaster().getDataBuffer())
						.getData();
				int o = 0;
				for (int i = 0; i < bufInt.length; i++) {
					buf[o++] = (byte) (bufInt[i] >> 16); // r
					buf[o++] = (byte) (bufInt[i] >> 8); // g
					buf[o++] = (byte) (bufInt[i]); // b
					if (transparent) buf[o++] = (byte) (bufInt[i] >> 24); // a
				}
				// Blocks while ffmpeg is behind, so encoding speed also limits rendering speed.
				proc.getOutputStream().write(buf);

				// speed limit
				// Read once, so a change to 0 between the check and the division can't make the
				// target infinite.
				final double speedLimit = this.speedLimit;
				if (speedLimit > 0) {
					synchronized (pacingLock) {
						// Each frame moves the target on by 1000/fps/limit ms; at 60 fps and 2×,
						// that is about 8.33 ms.
						nextRender += (double) 1000 / fps / speedLimit;
					}
					while (running
							&& System.currentTimeMillis() < nextRender) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
					}
				}

				// render speed
				long ns = System.nanoTime();
				// Covers the whole iteration, including the pipe write and the pacing sleep.
				time[timeIdx] = (int) ((ns - lastNanos) / 1_000_000);
				timeIdx = (timeIdx + 1) % time.length;
				lastNanos = ns;

				frame++;
			}
			// Set to the full length so `getProgress` reports 1 after the loop, whether it
			// finished or was stopped.
			ms = length;
		} catch (Exception ex) {
			running = false;
			throw ex;
		} finally {
			g.dispose();
			// Closing stdin ends ffmpeg's input so it can finish the file and exit, which the
			// `waitFor` below depends on.
			if (proc != null) proc.getOutputStream().close();
		}

		try {
			return proc.waitFor();
		} catch (InterruptedException e) {
		} finally {
			running = false;
		}
		return 0;
	}

	public void stop() {
		running = false;
	}

	public double getTime() {
		return ms;
	}

	public long getTimeStart() {
		return msStart;
	}

	/**
	 * The target frame time divided by the average of the recorded durations, stopping at the
	 * first unfilled slot; at 60 fps with a 33 ms average, this gives about 0.5, and with no
	 * frames it gives 0.
	 */
	public double getSpeed() {
		long msTotal = 0;
		int i = 0;
		for (int ms : time) {
			if (ms == -1) break;
			msTotal += ms;
			i++;
		}
		return i == 0 ? 0 : 1000.0 / fps / ((double) msTotal / i);
	}

	public BufferedImage getImage() {
		return img;
	}

	/**
	 * Options before `-i pipe:0` describe the raw input and must match `buf`; `-itsoffset` delays
	 * the audio by the preroll (3000 ms gives "3.0"); user args follow, and the output path comes
	 * last.
	 */
	private ArrayList<String> createCommand(File ffmpeg, File out, int preroll) {
		ArrayList<String> cmd = new ArrayList<>();
		cmd.add(ffmpeg.getAbsolutePath());
		cmd.add("-y");
		cmd.add("-r");
		cmd.add(Integer.toString(fps, 10));
		cmd.add("-s:v");
		cmd.add(renderer.width + "x" + renderer.height);
		cmd.add("-f");
		cmd.add("rawvideo");
		cmd.add("-pix_fmt");
		cmd.add(transparent ? "rgba" : "rgb24");
		cmd.add("-i");
		cmd.add("pipe:0");

		if (audio != null) {
			cmd.add("-itsoffset");
			cmd.add(Float.toString(preroll / 1000f));
			cmd.add("-i");
			cmd.add(audio.getAbsolutePath());
			cmd.add("-async");
			cmd.add("1");
			cmd.add("-strict");
			cmd.add("-2");
		}

		cmd.addAll(args);

		cmd.add(out.getAbsolutePath());
		return cmd;
	}

	public double getProgress() {
		return ms / length;
	}

}
