package talnerix.MIDIPlayer.render.renderer;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.VolatileImage;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

/**
 * Wraps one `VolatileImage` sized by a `BufferInfo`. `createImage` must run before `getImage` or
 * `createGraphics` return a usable image. It also recreates the image for the window's current
 * graphics configuration, releasing the old one first.
 */
public class VolatileBuffer {
	private final MIDIPlayerApp app;
	private final BufferInfo info;
	private VolatileImage img;

	public VolatileBuffer(MIDIPlayerApp app, BufferInfo info) {
		this.app = app;
		this.info = info;
	}

	public VolatileImage getImage() { return img; }

	public void createImage() {
		if (img != null)
			img.flush();
		img = app.getGraphicsConfiguration()
				.createCompatibleVolatileImage(info.width, info.height, info.transparent ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
	}

	public Graphics2D createGraphics() {
		return img.createGraphics();
	}

	public int validate() {
		// Returns the `VolatileImage.validate` status for the current configuration, telling
		// callers whether contents must be redrawn.
		return img.validate(app.getGraphicsConfiguration());
	}

	public void dispose() {
		if (img != null) {
			img.flush();
			img = null;
		}
	}
}
