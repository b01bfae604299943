package talnerix.MIDIPlayer;

import java.util.Arrays;

/**
 * A class to measure FPS and performance.
 */
public class FPSCounter {

	/** Stores amount of rendered frames per millisecond slot of this.time. */
	private final int[] framesInLastSecond = new int[1000];
	/** In milliseconds. */
	private double time, lastTime;
	/** In nanoseconds. */
	private long lastTimeNanos;
	/** In milliseconds. */
	private double lastFrameTime;
	/** In nanoseconds. */
	private long frameStartNanos;

	/**
	 * Call this method at the beginning of a frame.<br>
	 * Used to measure the time it takes to render a single frame.
	 */
	public void startFrame() {
		frameStartNanos = System.nanoTime();
	}

	/** Call this method at the end of a frame. */
	public void endFrame() {
		long timeNanos = System.nanoTime();
		// lastTimeNanos is 0 before the first endFrame, so the first delta is the whole nanoTime
		// value in milliseconds.
		double deltaTime = (double) (timeNanos - lastTimeNanos) / 1_000_000;
		lastTime = time;
		time += deltaTime;
		// A gap of a full second or more leaves every slot stale, so all are cleared at once.
		if (deltaTime >= framesInLastSecond.length) {
			Arrays.fill(framesInLastSecond, 0);
		} else {
			// Clears the slots passed since the last frame so only the last 1000 ms are counted;
			// time 1000.4 to 1003.2 clears slots 1, 2 and 3.
			for (long i = (long) lastTime + 1; i <= time; i++) {
				framesInLastSecond[(int) (i % framesInLastSecond.length)] = 0;
			}
		}
		framesInLastSecond[(int) (time % framesInLastSecond.length)]++;
		lastTimeNanos = timeNanos;
		// Measured from the last startFrame call.
		lastFrameTime = (double) (timeNanos - frameStartNanos) / 1_000_000;
	}

	/** Returns time it took to render the last frame in milliseconds. */
	public double getLastFrameTime() {
		return lastFrameTime;
	}

	/** Returns the time between last frame and second to last frame in milliseconds. */
	public double getLastFrameInterval() {
		return time - lastTime;
	}

	/** Returns amount of frames rendered in the last second. */
	public int countFramesInLastSecond() {
		int count = 0;
		for (int frames : framesInLastSecond) {
			count += frames;
		}
		return count;
	}
}
