/*
 * Checks what DefaultMIDIRenderer.init builds from a resource pack. For the default pack it checks
 * the keyboard sizes and one distinct colour per note track. For a pack whose colour image cannot
 * be read, it checks that init fails and then succeeds once the image has been mended on disk.
 */
package talnerix.MIDIPlayer.render.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.TestData;
import talnerix.MIDIPlayer.TestData.WithApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

class DefaultPackAssetsTest extends WithApp {

	@Test
	void rendererLoadsDefaultPackWithDistinctTrackColors() throws Exception {
		DefaultMIDIRenderer r = new DefaultMIDIRenderer(app, 1280, 720, false, null);
		r.setResourcePack(DefaultResourcePack.INSTANCE);
		MIDISequence seq = new MIDISequence();
		seq.noteTrackCount = 16;
		// init sizes the keyboard for 1280x720 and makes one colour and white-key texture per note
		// track, here 16.
		r.init(seq);

		assertTrue(r.keyboardHeight > 80 && r.keyboardHeight < 110, "keyboard height " + r.keyboardHeight);
		assertTrue(r.keyboardHeightBlack < r.keyboardHeightWhite);
		assertEquals(16, new HashSet<>(r.assets.colors).size());
		// Track 15's white-key texture carries its own colour, judged by the top-left pixel.
		assertEquals(r.assets.colors.get(15).getRGB(), r.assets.texturesKeyWhite[15].getRGB(0, 0));
	}

	@Test
	void rendererLoadsThePackAgainAfterAFailedLoad() throws Exception {
		File folder = new File(dir, "pack");
		folder.mkdir();
		TestData.write(new File(folder, "pack.yml"), "format: 1\nname: Broken\n".getBytes());
		File png = TestData.write(new File(folder, "noteColors.png"), "not an image".getBytes());
		DefaultMIDIRenderer r = new DefaultMIDIRenderer(app, 1280, 720, false, null);
		r.setResourcePack(ResourcePack.loadPack(folder));
		MIDISequence seq = new MIDISequence();
		// The failed load is thrown through reflection, so it arrives wrapped in
		// InvocationTargetException.
		assertThrows(InvocationTargetException.class, () -> r.init(seq));
		// The user mends the pack's colour map and plays again
		BufferedImage map = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		map.setRGB(0, 0, 0x123456);
		ImageIO.write(map, "png", png);
		// A second init reads the file again instead of keeping the failed state, so the map's
		// single pixel gives the only colour.
		r.init(seq);
		assertEquals(List.of(new Color(0x123456)), r.assets.colors);
	}
}
