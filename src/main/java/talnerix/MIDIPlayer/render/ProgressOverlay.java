package talnerix.MIDIPlayer.render;

import java.awt.Graphics2D;

import talnerix.MIDIPlayer.app.Progress;

public interface ProgressOverlay {
	/**
	 * Called to render this overlay.
	 * @param g
	 * 		A {@link Graphics2D} object used to render this overlay.
	 * @param progress
	 * 		A {@link Progress} object used to render bars.
	 */
	void render(Graphics2D g, Progress progress);

	/**
	 * Optional hook that does nothing unless an implementation overrides it.
	 */
	default void clear() {}
}
