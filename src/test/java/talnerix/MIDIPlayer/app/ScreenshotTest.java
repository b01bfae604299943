/*
 * Clicks the screenshot menu item on a started window and reads the system clipboard back,
 * expecting an image the size of the canvas that contains light gray somewhere.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotTest {

	@TempDir
	File dir;

	@Test
	void f2CopiesTheCanvasToTheClipboard() throws Exception {
		MIDIPlayerApp app = started(dir);
		try {
			click(menuItem(app, "menu.file.screenshot"));
			BufferedImage img = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
			assertEquals(app.getCanvasWidth(), img.getWidth());
			assertEquals(app.getCanvasHeight(), img.getHeight());
			// The colour is masked to its RGB bits because colors drops alpha from every pixel.
			assertTrue(colors(img).contains(Color.LIGHT_GRAY.getRGB() & 0xFFFFFF));
		} finally {
			SwingUtilities.invokeAndWait(app::stop);
		}
	}
}
