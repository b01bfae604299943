/*
 * Keeps the last frameCount frame times in a ring buffer.
 */
package talnerix.MIDIPlayer;

public class FrameTimeTracker {

	private final double[] frames;
	private int idx;

	public FrameTimeTracker(int frameCount) {
		frames = new double[frameCount];
	}

	public void addFrame(double ms) {
		// The index advances before the write, so the first frame lands in slot 1, and a
		// frameCount of 0 throws ArithmeticException.
		idx = (idx + 1) % frames.length;
		frames[idx] = ms;
	}

	public double[] getFrames() {
		return frames;
	}

	public int getLastFrameIdx() {
		return idx;
	}

	public double getLastFrameTime() {
		return frames[idx];
	}
}
