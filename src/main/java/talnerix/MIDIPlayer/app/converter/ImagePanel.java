/*
 * Paints an image scaled down to fit and centred, over an optional centred background rectangle of
 * a given size that is scaled the same way. The scale is capped at 1, so neither is ever enlarged.
 * When a lock object comes with the image, drawing happens inside a synchronized block on it, so
 * code that changes the image while holding the same lock is not read mid-update. setImage does
 * not request a repaint.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImagePanel extends JComponent {
	private static final long serialVersionUID = 1L;
	private BufferedImage img;
	private Object lock;
	private int backgroundWidth, backgroundHeight;

	public ImagePanel(BufferedImage img) {
		this.img = img;
	}

	public BufferedImage getImage() {
		return img;
	}

	public void setImage(BufferedImage img) {
		setImage(img, null);
	}

	public void setImage(BufferedImage img, Object lock) {
		this.img = img;
		// The one-argument setImage passes null, which clears any earlier lock.
		this.lock = lock;
	}

	public void setBackground(Color color, int width, int height) {
		setBackground(color);
		this.backgroundWidth = width;
		this.backgroundHeight = height;
	}

	@Override
	public void paintComponent(Graphics graphics) {
		// Works on a copy of the Graphics so colour changes don't leak to the caller. The copy is
		// disposed on both return paths.
		Graphics2D g = (Graphics2D) graphics.create();

		if (backgroundWidth > 0 && backgroundHeight > 0) {
			// Fit-within scale capped at 1. For example, a 1920x1080 area in a 960x720 panel gives
			// s = min(1, 0.5, 0.667) = 0.5, which draws 960x540 starting at y = 360 - 270 = 90.
			float s = Math.min(1,
					Math.min((float) getWidth() / backgroundWidth,
							(float) getHeight() / backgroundHeight));
			float w = backgroundWidth * s;
			float h = backgroundHeight * s;
			g.setColor(getBackground());
			g.fillRect(getWidth() / 2 - (int) (w / 2),
					getHeight() / 2 - (int) (h / 2), (int) w, (int) h);
		}

		if (img == null) {
			g.dispose();
			return;
		}

		float s = Math.min(1,
				Math.min((float) getWidth() / img.getWidth(),
						(float) getHeight() / img.getHeight()));
		float w = img.getWidth() * s;
		float h = img.getHeight() * s;

		if (lock != null) {
			synchronized (lock) {
				g.drawImage(img, getWidth() / 2 - (int) (w / 2),
						getHeight() / 2 - (int) (h / 2), (int) w, (int) h,
						null);
			}
		} else {
			g.drawImage(img, getWidth() / 2 - (int) (w / 2),
					getHeight() / 2 - (int) (h / 2), (int) w, (int) h, null);
		}

		g.dispose();
	}
}
