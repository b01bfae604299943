package talnerix.MIDIPlayer.app.converter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javax.sound.midi.Receiver;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.render.InfoRenderer;
import talnerix.MIDIPlayer.render.RenderUtils;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

/**
 * Renders a MIDI sequence frame by frame into an ABGR image and writes each frame's raw bytes to
 * the stdin of an ffmpeg process, which encodes them to the output file.
 */
public class VideoRenderer {
	private final MIDIPlayerApp app;
	private final OutputOptions outputOptions;
	private final IEncodingOptions encodingOptions;
	private final RenderingOptions renderingOptions;
	
	private AbstractMIDIRenderer renderer;
	private BufferedImage renderTarget;
	private Graphics2D renderTargetGraphics;
	private MIDISequence seq;
	/** True from construction, so a stop() that comes before run() is kept. */
	private volatile boolean running = true;
	
	/** based on System.currentTimeMillis() */
	private long msStart;
	/** the total duration, in ms */
	private double length;
	/** the current time elapsed, in ms */
	private double ms;
	/** the current frame */
	private int frame;
	
	/** last system nanotime */
	private long lastNanos;
	/**
	 * Ring buffer of the last 10 frame durations in ms. Slots hold -1 until first written, and
	 * getSpeed stops reading at the first -1.
	 */
	private final int[] time = new int[10];
	private int timeIdx;
	
	/** next timestamp to render, for render speed limiting */
	volatile double nextRender;
	/** Held while nextRender is advanced or reset, so a reset from setSpeedLimit is not lost. */
	private final Object pacingLock = new Object();
	
	/** if not null, the audio to add to output */
	private File audio;
	
	/**
	 * Held while a frame is cleared and drawn, so code that reads the image from another thread
	 * can avoid seeing a half-drawn frame.
	 */
	public final Object renderLock = new Object();

	private volatile double speedLimit;

	private int ffmpegExitCode;
	
	public VideoRenderer(MIDIPlayerApp app, OutputOptions outputOptions, IEncodingOptions encodingOptions, 
			RenderingOptions renderingOptions) {
		super();
		this.app = app;
		this.outputOptions = outputOptions;
		this.encodingOptions = encodingOptions;
		this.renderingOptions = renderingOptions;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	public OutputOptions getOutputOptions() {
		return outputOptions;
	}
	
	/**
	 * Get the realtime play speed limit factor of this video.
	 * When value = 1, the renderer will render as fast as playing in realtime.
	 * When value = 0, the renderer will run as fast as possible.
	 */
	public double getSpeedLimit() {
		return this.speedLimit;
	}
	
	/**
	 * @param speedLimit the realtime play speed limit factor of this video.
	 * 	When value = 1, the renderer will render as fast as playing in realtime.
	 * 	When value = 0, the renderer will run as fast as possible.
	 */
	public void setSpeedLimit(double speedLimit) {
		synchronized(pacingLock) {
			this.speedLimit = speedLimit;
			// Restarts pacing from now. Otherwise a nextRender left far behind, for example after
			// running unlimited, would let frames run unpaced until it caught up.
			this.nextRender = System.currentTimeMillis();
		}
	}
	
	public void setAudio(File audio) {
		this.audio = audio;
	}
	
	/** Blocks until the rendering process is done. */
	public synchronized int run(MIDISequence seq, File ffmpeg) throws Exception {
		// init variables
		this.seq = seq;
		this.ffmpegExitCode = 0;
		
		int preroll = getPreroll();
		
		final InfoRenderer infoOverlay = renderingOptions.useCurrentInfoOverlay 
				? app.getConfig().render.overlay.info.type : InfoRenderer.findByName(renderingOptions.infoOverlayType);
		final OverlayOrigin infoOverlayOrigin = renderingOptions.useCurrentInfoOverlayOrigin 
				? app.getConfig().render.overlay.info.position : renderingOptions.infoOverlayOrigin;
		final float infoOverlayScale = renderingOptions.useCurrentInfoOverlayScale
				? app.getConfig().render.overlay.info.getScale() : renderingOptions.infoOverlayScale;

		// Example: a 60000 ms sequence with a 3000 ms preroll gives 64000 ms.
		this.length = seq.calcLengthMilliseconds() 
				+ preroll 
				+ 1000;	// one extra second at the end
		this.frame = 0;
		this.ms = 0;
		Arrays.fill(time, -1);
		timeIdx = 0;
		
		if(!Utils.getExtension(outputOptions.file.getName()).equals(outputOptions.type.name)) {
			System.out.println("The file extension of output " + outputOptions.file.getName() 
					+ " does not match the configured output type " + outputOptions.type.name + ". " 
					+ "You may need to manually rename this file to play it.");
		}
		
		// initialize image and graphics
		this.createRenderTarget();
		
		// initialize convert renderer
		this.createRenderer();
		
		// initialize ffmpeg process
		final Process proc = this.createFFmpegProcess(ffmpeg, outputOptions.file);
		
		// loop render :D
		this.msStart = System.currentTimeMillis(); 
		nextRender = msStart;
		
		try {
			final Rectangle overlayBoundary = new Rectangle();
			lastNanos = System.nanoTime();
			while(running && ms < length) {
				// calc time in current frame
				ms = (double) this.frame / renderingOptions.framerate * 1000.0;
				
				// render a frame update!!
				renderer.setTime((long) (ms * 1000000));
				renderer.update();
				
				// then render it on the image data
				synchronized(renderLock) {
					// Clear makes every pixel fully transparent and ignores the color. SrcOver is
					// restored afterwards so the renderer draws normally.
					renderTargetGraphics.setComposite(AlphaComposite.Clear);
					renderTargetGraphics.setColor(Color.black);
					renderTargetGraphics.fillRect(0, 0, renderTarget.getWidth(), renderTarget.getHeight());
					renderTargetGraphics.setComposite(AlphaComposite.SrcOver);
					renderer.render(renderTargetGraphics);
					
					// draw overlays
					if(infoOverlay != null) {
						renderTargetGraphics.setFont(RenderUtils.FONT);
						// Saved and restored below, so the overlay's translate and scale don't
						// carry into later frames.
						AffineTransform t = renderTargetGraphics.getTransform();
						renderer.getOverlayBoundary(overlayBoundary);
						renderTargetGraphics.translate(infoOverlayOrigin.getX(overlayBoundary, 0), 
								infoOverlayOrigin.getY(overlayBoundary, 0));
						if(infoOverlayScale == 1) {
							infoOverlay.render(app, renderer, renderTargetGraphics, infoOverlayOrigin);
						}
						else {
							renderTargetGraphics.scale(infoOverlayScale, infoOverlayScale);
							infoOverlay.render(app, renderer, renderTargetGraphics, infoOverlayOrigin);
						}
						renderTargetGraphics.setTransform(t);
					}
					if(renderingOptions.overlayCredit && ms < preroll) {
						// The credit fades out over the last 200 ms of the preroll. Example:
						// preroll 3000, ms 2900 gives alpha 0.5; earlier frames clamp to 1.
						float alpha = Math.min(1, ((float) preroll - (float) ms)/200);
						final int xCenter = renderer.width/2;
						final int yCenter = renderer.height/2;
						renderTargetGraphics.setColor(new Color(1, 1, 1, alpha));
						renderTargetGraphics.fillRect(0, yCenter-70, renderer.width, 140);
						renderTargetGraphics.setFont(RenderUtils.FONT);
						renderTargetGraphics.setColor(new Color(0, 0, 0, alpha));
						RenderUtils.drawCenteredString(renderTargetGraphics, 
								"Rendered on TalnerixMine's Ultralight MIDIPlayer " + MIDIPlayerApp.VERSION, 
								xCenter, yCenter-20);
						renderTargetGraphics.setFont(RenderUtils.FONT_HUGE);
						RenderUtils.drawCenteredString(renderTargetGraphics, 
								renderer.getSequence().name, xCenter, yCenter-15 + renderTargetGraphics.getFontMetrics().getHeight());
					}
				}
				
				// flush data to ffmpeg!
				proc.getOutputStream().write(((DataBufferByte) renderTarget.getRaster().getDataBuffer()).getData());
				
				// implement speed limit if it exists
				// Read once, so a change to 0 between the check and the division can't make the
				// target infinite.
				final double speedLimit = this.speedLimit;
				if(speedLimit > 0) {
					// The target advances by one frame's duration divided by the speed factor,
					// counted from the previous target rather than from now. Example: 60 fps at
					// 0.5 gives 33.3 ms per frame.
					synchronized(pacingLock) {
						nextRender += 1000.0 / renderingOptions.framerate / speedLimit;
					}
					// Sleeps in 1 ms steps and rechecks running, so stop() takes effect quickly.
					while(running && System.currentTimeMillis() < nextRender) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException ex) {}
					}
				}
				
				// update time performance data...
				long ns = System.nanoTime();
				// The measured duration includes the pacing sleep, so getSpeed reports the limited
				// speed.
				time[timeIdx] = (int) ((ns - lastNanos) / 1000000);
				timeIdx = (timeIdx+1)%time.length;
				lastNanos = ns;
				
				// update frame!!
				this.frame++;
			}
			// Reached when the loop ends normally or by stop(), so getProgress then reports 1.
			this.ms = this.length;
		}
		finally {
			renderTargetGraphics.dispose();
			
			// we're done, close ffmpeg's input
			proc.getOutputStream().close();
			if(!proc.isAlive()) {
				// processing failed
				ffmpegExitCode = proc.exitValue();
			}
			running = false;
		}
		
		// the main renderer loop is done, but we still need to wait for ffmpeg to convert everything
		try {
			// If this wait is interrupted, the earlier exit code is returned (0 unless ffmpeg had
			// already exited).
			ffmpegExitCode = proc.waitFor();
		} catch (InterruptedException ex) {}
		
		return ffmpegExitCode;
	}
	
	/**
	 * Must run before createRenderer, which draws its first frame into renderTargetGraphics.
	 */
	private void createRenderTarget() {
		this.renderTarget = new BufferedImage(
				renderingOptions.width,
				renderingOptions.height,
				BufferedImage.TYPE_4BYTE_ABGR
		);
		this.renderTargetGraphics = renderTarget.createGraphics();
		renderTargetGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}
	
	private void createRenderer() {
		Class<? extends AbstractMIDIRenderer> rendererClass;
		if(renderingOptions.useCurrentRenderer) {
			rendererClass = app.getRendererClass();
		}
		else {
			Optional<Class<? extends AbstractMIDIRenderer>> first = 
					AbstractMIDIRenderer.getRenderers()
					.stream()
					.filter(cls -> cls.getSimpleName().equals(renderingOptions.renderer))
					.findFirst();
			if(first.isPresent()) {
				rendererClass = first.get();
			}
			else {
				// Matched against the exact simple class name.
				throw new RuntimeException("Renderer not found: " + renderingOptions.renderer);
			}
		}
		
		try {
			// The renderer needs a (MIDIPlayerApp, int, int, boolean, Receiver) constructor.
			// Transparency uses the same condition as the output pixel format in createCommand.
			this.renderer = rendererClass.getConstructor(
					MIDIPlayerApp.class, 
					int.class, 
					int.class, 
					boolean.class, 
					Receiver.class)
					.newInstance(
							app, 
							renderingOptions.width, 
							renderingOptions.height,
							outputOptions.transparent && outputOptions.codec.supportsTransparency(),
							null
					);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new RuntimeException("Failed to create renderer", e);
		}
		
		// Preroll in ms converted to ns. The long literal prevents int overflow: 3000 ms is
		// 3000000000 ns.
		renderer.setTimeStart(getPreroll() * 1000000L);
		
		// set up resource pack
		if(renderingOptions.useCurrentResourcePack) {
			renderer.setResourcePack(app.getResourcePack());
		}
		else {
			// A null name is the default pack.
			ResourcePack resourcePack = renderingOptions.resourcePack == null ? null : ResourcePack.loadPack(
					new File(app.getResourcePacksFolder(), renderingOptions.resourcePack));
			renderer.setResourcePack(resourcePack != null ? resourcePack : DefaultResourcePack.INSTANCE);
		}
		
		// and tell it to work
		try {
			renderer.init(seq);
			renderer.setRenderInterval(renderingOptions.useCurrentRenderInterval
					? app.getConfig().render.getRenderInterval()
					: renderingOptions.renderInterval);
			renderer.start();
		} catch (IOException | InvocationTargetException e) {
			throw new RuntimeException("Failed to start renderer", e);
		}
		
		// render the first frame right now!
		renderer.clearImage();
		renderer.render(renderTargetGraphics);
	}
	
	/**
	 * Must run after createRenderer, because the command uses renderer.width and renderer.height.
	 */
	private Process createFFmpegProcess(File ffmpeg, File out) {
		final ProcessBuilder pb = new ProcessBuilder(createCommand(ffmpeg, out));
		// ffmpeg's output is merged and inherited, so its log reaches this console and no unread
		// pipe can fill up and stall it.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		try {
			return pb.start();
		} catch (IOException e) {
			throw new RuntimeException("Failed to start FFmpeg", e);
		}
	}
	
	public void stop() {
		running = false;
	}
	
	/**
	 * @return the ffmpeg process exit code. Only meaningful after run().
	 */
	public int getFFmpegExitCode() {
		return this.ffmpegExitCode;
	}
	
	/**
	 * @return how many ms elapsed
	 */
	public double getTime() {
		return ms;
	}
	
	/**
	 * @return System.currentTimeMillis() for our render start.
	 */
	public long getTimeStart() {
		return msStart;
	}
	
	/**
	 * @return a value indicating the real play speed of this video. 
	 * 		When value = 1, the renderer is rendering as fast as playing in realtime.
	 */
	public double getSpeed() {
		long msTotal = 0;
		int i = 0;
		for(int ms : time) {
			if(ms == -1) {
				break;
			}
			msTotal += ms;
			i++;
		}
		// Nominal frame time divided by measured average. Example: 30 fps (33.3 ms) against an
		// average of 66.6 ms gives 0.5. Returns 0 before any frame is recorded.
		return i == 0 ? 0 : (1000.0 / renderingOptions.framerate) / ((double) msTotal / i);
	}
	
	public BufferedImage getImage() {
		return renderTarget;
	}
	
	private int getPreroll() {
		// The credit overlay forces a 3000 ms preroll and ignores the configured one.
		return renderingOptions.overlayCredit ? RenderingOptions.OVERLAY_FORCED_PREROLL : renderingOptions.preroll;
	}
	
	private ArrayList<String> createCommand(File ffmpeg, File out) {
		final ArrayList<String> cmd = new ArrayList<>();
		
		// ffmpeg arguments
		cmd.add(ffmpeg.getAbsolutePath());
		cmd.add("-y"); // overwrite if the same file exists
		
		// rawvideo decode input format
		cmd.add("-r");
		cmd.add(Integer.toString(renderingOptions.framerate, 10));
		cmd.add("-s:v");
		cmd.add(renderer.width + "x" + renderer.height);
		cmd.add("-f");
		cmd.add("rawvideo");
		cmd.add("-pix_fmt");
		cmd.add("abgr");
		cmd.add("-i");
		cmd.add("pipe:0"); // pipe in video input
		
		// audio input
		if(audio != null) {
			// Delays the audio by the preroll in seconds (3000 gives "3.0") so it starts with the
			// notes. It applies to the input that follows it.
			cmd.add("-itsoffset");
			cmd.add(Float.toString(getPreroll() / 1000f));
			cmd.add("-i");
			cmd.add(audio.getAbsolutePath());
			cmd.add("-async");
			cmd.add("1");
			cmd.add("-strict");
			cmd.add("-2"); // allow experimental encoders
		}
		
		// encodings
		cmd.add("-f");
		cmd.add(outputOptions.type.name);
		cmd.add("-vcodec");
		cmd.add(outputOptions.codec.name);
		
		if(encodingOptions != null) {
			cmd.addAll(encodingOptions.createFFmpegArgs());
		}
		
		cmd.add("-pix_fmt");
		cmd.add(outputOptions.transparent && outputOptions.codec.supportsTransparency()
				? outputOptions.codec.preferredPixelFormatTransparent 
				: outputOptions.codec.preferredPixelFormat);
		
		cmd.add(out.getAbsolutePath());
		
		return cmd;
	}

	public double getProgress() {
		// The max guards against a zero length.
		return ms / Math.max(1, length);
	}

}
