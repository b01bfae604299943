package talnerix.MIDIPlayer.render.renderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.MIDIMessageEvent;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.render.RenderTime;
import talnerix.MIDIPlayer.render.RenderTrack;
import talnerix.MIDIPlayer.render.RenderUtils;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

/**
 * MIDI rendering animation that is rendered based on the playback time of MIDI
 * and can set the screen size and resource pack of MIDI, and pause and resume.
 */
public abstract class AbstractMIDIRenderer {

	private static final ArrayList<Class<? extends AbstractMIDIRenderer>> renderers = new ArrayList<>();

	/**
	 * Gets all the currently registered renderers.
	 * 
	 */
	public static List<Class<? extends AbstractMIDIRenderer>> getRenderers() {
		// The returned view is read-only but still shows later registrations.
		return Collections.unmodifiableList(renderers);
	}

	public static void registerRenderer(Class<? extends AbstractMIDIRenderer> cls) {
		// Registering a class again is ignored, so each class appears once, in registration order.
		if (!renderers.contains(cls)) {
			renderers.add(cls);
		}
	}

	/**
	 * The renderer that matches the simple class name.
	 * 
	 * @param simpleName Simple class name
	 * @return Renderer class lookup result, null: Not found
	 */
	public static Class<? extends AbstractMIDIRenderer> findRendererBySimpleName(String simpleName) {
		// The first registered class with a matching simple name wins.
		for (Class<? extends AbstractMIDIRenderer> cls : renderers) {
			if (cls.getSimpleName().equals(simpleName)) {
				return cls;
			}
		}
		return null;
	}

	/** App that is handling this renderer */
	protected final MIDIPlayerApp app;

	/** Image buffer size */
	public int width;
	public int height;

	/** Whether transparent images should be rendered */
	public final boolean isTransparent;

	/** If true, MIDI is played on a separate thread */
	public final boolean useMIDIThread;

	/** Whether this renderer sends MIDI messages to the receiver itself */
	protected final boolean shouldSendMIDIMessage;

	/** MIDI playback speed */
	protected float speed;

	/** Minimum rendering interval */
	protected double renderInterval;

	/** Is it rendering? */
	protected boolean running;

	/** loop option */
	protected boolean loop;

	/** Is it paused? */
	private boolean isPaused;
	private long lastPausedAt, pauseDuration;

	/** What resource pack? */
	protected ResourcePack resourcePack;
	protected boolean assetsReloadMarked = true;

	protected final Receiver r;

	protected MIDISequence seq;
	protected RenderTrack[] tracks;
	protected final ArrayList<ArrayList<NoteEvent>> noteons;
	protected final RenderTime rt;
	protected long notes;
	protected final long[] nps = new long[1000];

	protected VolatileBuffer[] bufferVolatile;

	protected double seqLength;

	/** Required time from the start of the MIDI playback */
	protected long time, timeStart;

	protected AbstractMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean useMIDIThread, boolean transparent,
			Receiver receiver) {
		this.app = app;

		this.width = width;
		this.height = height;

		this.isTransparent = transparent;
		// The MIDI thread is used only when both the config and the caller allow it.
		this.useMIDIThread = app.getConfig().midi.usePlayThread && useMIDIThread;
		// The renderer sends messages itself only without the MIDI thread and with a receiver, so
		// the two paths never both send.
		this.shouldSendMIDIMessage = !this.useMIDIThread && receiver != null;

		this.r = receiver;
		this.noteons = new ArrayList<>(128);
		for (int i = 0; i < 128; i++) {
			this.noteons.add(new ArrayList<NoteEvent>(1));
		}
		this.rt = new RenderTime();

		/* Buffers and VolatileBuffers are linked in 1: 1 */
		BufferInfo[] buffers = getBuffers();
		// getBuffers runs inside this constructor, before subclass fields are initialised, so
		// overrides must not depend on them.
		this.bufferVolatile = new VolatileBuffer[buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			this.bufferVolatile[i] = new VolatileBuffer(app,
					buffers[i] == null ? new BufferInfo(width, height, transparent) : buffers[i]);
		}
	}

	/**
	 * Returns the values to request when creating a buffer.
	 * 
	 * @return A null entry takes the base width, height, and transparency.
	 */
	protected BufferInfo[] getBuffers() {
		return new BufferInfo[0];
	}

	protected void recreateBuffers() {
		/* Buffers and VolatileBuffers are linked in 1:1 */
		BufferInfo[] buffers = getBuffers();
		// The current width and height are used for null entries, so calling this after resize
		// sizes the default buffers to the new dimensions.
		this.bufferVolatile = new VolatileBuffer[buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			this.bufferVolatile[i] = new VolatileBuffer(app,
					buffers[i] == null ? new BufferInfo(width, height, isTransparent) : buffers[i]);
		}
	}

	// Life cycle
	/**
	 * Initializes data for rendering. (without resetting resource pack)
	 * 
	 * @param seq MIDI sequence to be rendered
	 * @throws IOException When the resource could not be found
	 */
	public synchronized void init(MIDISequence seq) throws IOException, InvocationTargetException {
		running = false;

		// The old sequence's state is only dropped when a different sequence is given;
		// re-initialising the same one keeps it loaded.
		if (this.seq != seq) {
			unloadSequence();
		}
		this.seq = seq;
		this.seqLength = seq.calcLengthMilliseconds();
		this.speed = app.getSpeed();
		this.renderInterval = app.getConfig().render.getRenderInterval();

		// The flag starts true, so the first init always loads assets. It is cleared only once
		// loadAssets succeeds, so a failed load is tried again at the next init.
		if (assetsReloadMarked) {
			System.out.println("Assets reload was marked, reloading assets and colors");
			loadAssets();
			assetsReloadMarked = false;
		}

		// Adding one null before trimToSize leaves each list with a capacity of one. This drops
		// storage grown by the previous sequence, and the second clear empties the list again.
		for (ArrayList<NoteEvent> l : noteons) {
			l.clear();
			l.add(null);
			l.trimToSize();
			l.clear();
		}

		rt.reset();
		notes = 0;
		Arrays.fill(nps, 0L);
		isPaused = false;
		pauseDuration = 0L;
	}

	/**
	 * {@link #init(MIDISequence)} After calling, start rendering.
	 * 
	 * @see #loadAssets()
	 */
	public synchronized void start() {
		running = true;
	}

	/**
	 * Initialize the value for rendering and start rendering.
	 * 
	 * @param seq  MIDI sequence
	 * @throws IOException                 When the resource could not be found
	 * @throws InvocationTargetException   When loading the assets failed
	 */
	public synchronized void start(MIDISequence seq) throws IOException, InvocationTargetException {
		this.init(seq);
		this.start();
	}

	// Abstracts
	/**
	 * Updates the MIDI player state until the time required at the current point.
	 */
	public abstract void update();

	/**
	 * Draws the current state on the input handle. The input handle before rendering
	 * should already contain the rendered background.
	 * 
	 * @param g Handle to render
	 */
	public abstract void render(Graphics2D g);

	/**
	 * Ensure that the image buffers of this renderer are valid. Missing or
	 * incompatible images are re-created.
	 * 
	 * @return Returns false if at least one of the containing image buffers fails
	 *         validation.
	 */
	protected boolean validateAllVolatileBuffers() {
		boolean isAllBuffersOK = true;
		// A missing image is created without counting as a failure. Any nonzero validate result
		// fails the check, and a result of 2 also recreates the image.
		for (int i = 0; i < bufferVolatile.length; i++) {
			if (bufferVolatile[i].getImage() == null) {
				bufferVolatile[i].createImage();
			} else {
				int res = bufferVolatile[i].validate();
				if (res != 0) {
					isAllBuffersOK = false;
				}
				if (res == 2) {
					bufferVolatile[i].createImage();
				}
			}
		}
		return isAllBuffersOK;
	}

	/**
	 * Load resources such as color (called from {@link #init(MIDISequence)} when an
	 * assets reload was marked)
	 * 
	 * @throws IOException When the resource could not be found
	 * @throws InvocationTargetException When loading the assets failed
	 */
	protected void loadAssets() throws IOException, InvocationTargetException {
	}

	/**
	 * Gets whether the MIDI renderer is running.
	 * 
	 * @return Does the renderer work?
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Refers to whether a sequence is played in a loop.
	 * 
	 * @return Whether a song is played in a loop
	 */
	public boolean isLoop() {
		return loop;
	}

	/**
	 * Sets whether a sequence is played in a loop.
	 * 
	 * @param loop Whether a sequence is played in a loop
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * @return True if rendering is paused
	 */
	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean pause) {
		// Only real transitions touch the timing, so setting the same state twice changes nothing.
		// pauseDuration adds up over every pause until init resets it.
		if (!this.isPaused && pause) {
			this.lastPausedAt = System.nanoTime();
		} else if (this.isPaused && !pause) {
			this.pauseDuration += System.nanoTime() - this.lastPausedAt;
		}
		this.isPaused = pause;
	}

	public long getLastPausedAt() {
		return lastPausedAt;
	}

	public long getPauseDuration() {
		return pauseDuration;
	}

	/**
	 * Clear all visual information such as notes. If this method is called while
	 * the rendering is running, the rendering may not be performed properly, so
	 * stop first.
	 */
	public void clearImage() {
	}

	/**
	 * Set image size.
	 * 
	 * @param width  image width
	 * @param height image height
	 * @throws UnsupportedOperationException Exception thrown when size adjustment is
	 *                                       not supported
	 */
	public void resize(int width, int height) {
		if (!resizeSupported()) {
			throw new UnsupportedOperationException("This renderer does not support resizing");
		}
		this.width = width;
		this.height = height;
		onResize();
	}

	/**
	 * Check whether the size adjustment function is supported. Used in
	 * combination with {@link #onResize()}.
	 *
	 * @return resize supported
	 */
	protected boolean resizeSupported() {
		return false;
	}

	/**
	 * Called whenever the screen size changes.
	 * 
	 * @see #resize(int, int)
	 * @see #markGenerateAllVisibleFrames()
	 */
	protected void onResize() {
	}

	/**
	 * Marks all visible frames for re-generation. Used when re-rendering is needed,
	 * such as when the screen size changes.
	 * 
	 * @see #onResize()
	 */
	protected void markGenerateAllVisibleFrames() {
	}

	/**
	 * Returns the MIDI file set for rendering.
	 * 
	 * @return MIDI sequence
	 */
	public MIDISequence getSequence() {
		return seq;
	}

	// Time
	/**
	 * Gets the runtime of the manager or MIDI player.
	 * 
	 * @return MIDI runtime
	 */
	public synchronized long getTime() {
		return time;
	}

	public synchronized void setTime(long time) {
		this.time = time;
	}

	public synchronized long getTimeStart() {
		return timeStart;
	}

	public synchronized void setTimeStart(long timeStart) {
		this.timeStart = timeStart;
	}

	/**
	 * calculate the time to play
	 * 
	 * @return Time to render (MS)
	 */
	protected double calcTargetTime() {
		// time, timeStart, pauseDuration and lastPausedAt share one nanosecond clock (pauses use
		// System.nanoTime), so dividing by 1e6 gives milliseconds. For example, time 5e9,
		// timeStart 0 and pauseDuration 1e9 give 4000 ms, which becomes 8000 at speed 2.
		double time = (this.time - timeStart - getPauseDuration()) / 1e6;
		// While paused, the time since the pause began is also subtracted, so the target stays
		// frozen. Paused at 4.5e9 with time now 5e9, the 4000 ms above becomes 3500 ms before
		// speed.
		return (this.isPaused() ? time - (this.time - this.getLastPausedAt()) / 1e6 : time) * speed;
	}

	/**
	 * Skips ahead in playback by moving the start time back.
	 * 
	 * @param nanosToSkip duration of time skipped (in units of {@link #time})
	 */
	public synchronized void skip(long nanosToSkip) {
		timeStart -= nanosToSkip;
	}

	// RenderTime
	/**
	 * The current tempo of the sequence.
	 */
	public double getBpm() {
		return rt.bpm;
	}

	/**
	 * The playback speed
	 * 
	 * @return time speed
	 * @see MIDIPlayerApp#getSpeed()
	 */
	public float getSpeed() {
		return speed;
	}

	/**
	 * The number of MIDI ticks.
	 */
	public long getTick() {
		return rt.tick;
	}

	/**
	 * MIDI sequence playback time (MS)
	 * 
	 * @return the time while playing
	 */
	public double getSequenceTime() {
		return rt.ms;
	}

	/**
	 * The length of the MIDI sequence.
	 * 
	 * @return MIDI sequence playtime (MS)
	 */
	public double getSequenceLength() {
		return seqLength;
	}

	/**
	 * Whether the playback time is within the sequence length plus one second.
	 */
	protected boolean isTimeInSequence() {
		// This stays true until playback passes the end by 1000 ms; a 60000 ms sequence counts as
		// in sequence until 61000 ms.
		if (rt.ms - seqLength < 1000) {
			return true;
		}
		return false;
	}

	// Information
	/**
	 * Calculate the current NPS.
	 * 
	 * @return Total number of notes played for one second
	 */
	public long calcNps() {
		// This is the sum of all 1000 slots of nps.
		long npsTotal = 0;
		for (int i = 0; i < nps.length; i++) {
			npsTotal += nps[i];
		}
		return npsTotal;
	}

	/**
	 * The current polyphony (note playing at the same time)
	 */
	public int calcPolyphony() {
		// This counts the entries in all 128 noteons lists.
		int polyphony = 0;
		for (int i = 0; i < noteons.size(); i++) {
			polyphony += noteons.get(i).size();
		}
		return polyphony;
	}

	/**
	 * @return The number of notes played in the MIDI file so far.
	 */
	public long getNotes() {
		return notes;
	}

	public double getRenderInterval() {
		return renderInterval;
	}

	public void setRenderInterval(double renderInterval) {
		this.renderInterval = renderInterval;
	}

	// Send MIDI Message
	/**
	 * Reused ShortMessage for {@link #sendMessage(int, int, int)}
	 */
	private final ShortMessage msgCache = new ShortMessage();

	public boolean isReceiverSet() {
		if (r != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sends a short MIDI message to the receiver.
	 * 
	 * @param status  Status bytes
	 * @param data1   data 1
	 * @param data2   data 2
	 */
	public void sendMessage(int status, int data1, int data2) {
		try {
			// One ShortMessage is reused for every call, so each receiver is handed the same
			// object each time. Invalid status or data is dropped without notice.
			msgCache.setMessage(status, data1, data2);
			// A timestamp of -1 means the message has no time stamp.
			r.send(msgCache, -1);
		} catch (InvalidMidiDataException e) {
		}
	}

	public void sendMessage(MidiMessage msg) {
		r.send(msg, -1);
	}

	protected void sendMessages() {
		for (int i = 0; i < tracks.length; i++) {
			RenderTrack tr = tracks[i];
			// messageIdx is a cursor kept across calls. It sends every message in a run whose tick
			// equals the current tick and stops at the first one that differs, so each track's
			// messages must be in tick order.
			while (tr.messageIdx < tr.track.messages.size()) {
				MIDIMessageEvent msg = tr.track.messages.get(tr.messageIdx);
				// This needs tracks to be set; a null tracks array throws here.
				if (msg.tick != rt.tick) {
					break;
				}
				tr.messageIdx++;
				sendMessage(msg.message);
			}
		}
	}

	// Common methods
	/**
	 * Fills the area with the transparent color. If the transparency option is
	 * turned off, the area is filled with the background color.
	 */
	protected void fillBackground(Graphics2D g, int x, int y, int w, int h) {
		g.setColor(isTransparent ? Utils.TRANSPARENT : RenderUtils.COLOR_BG);
		g.fillRect(x, y, w, h);
	}

	// PackSet
	public ResourcePack getResourcePack() {
		return resourcePack;
	}

	public synchronized void setResourcePack(ResourcePack pack) {
		this.resourcePack = pack;
		assetsReloadMarked = true;
	}

	/**
	 * Stops rendering and sends note off for every note on every channel.
	 */
	public synchronized void close() {
		this.running = false;

		if (r != null) {
			// 16 channels × 128 notes sends 2048 note-off messages with velocity 0.
			for (int ch = 0; ch < 16; ch++) { // All 16 channels
				for (int n = 0; n < 128; n++) {
					sendMessage(ShortMessage.NOTE_OFF | ch, n, 0);
				}
			}
		}
	}

	/**
	 * Unload the currently loaded sequence.
	 */
	public synchronized void unloadSequence() {
		seq = null;
		noteons.forEach(ArrayList::clear);
		rt.reset();
		notes = 0;
		Arrays.fill(nps, 0L);
	}

	/**
	 * Dispose the renderer and free cache memory.
	 */
	public synchronized void dispose() {
		for (VolatileBuffer vb : bufferVolatile) {
			vb.dispose();
		}
	}

	// Handlers
	/**
	 * Get the rectangle that overlays the rendered image.
	 * 
	 * @param to The object to use
	 */
	public void getOverlayBoundary(Rectangle to) {
		// The caller's rectangle is filled in, so no new object is allocated.
		to.setBounds(0, 0, width, height);
	}

	/**
	 * Reacts to a keyboard input. Right arrow skips ahead, space toggles pause.
	 * 
	 * @param e event object
	 */
	public void onKeyPress(KeyEvent e) {
		int key = e.getExtendedKeyCode();
		if (key == KeyEvent.VK_RIGHT) {
			// 1000000000 nanosecond units move timeStart back by 1000 ms of unscaled playback.
			skip(1000000000);
		} else if (key == KeyEvent.VK_SPACE) {
			setPaused(!isPaused());
		}
	}

	/**
	 * Reacts to a keyboard input.
	 * 
	 * @param e event object
	 */
	public void onKeyRelease(KeyEvent e) {

	}

}
