package talnerix.MIDIPlayer.render.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.TestData.WithApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;

class DefaultPackAssetsTest extends WithApp {

	@Test
	void rendererLoadsDefaultPackWithDistinctTrackColors() throws Exception {
		DefaultMIDIRenderer r = new DefaultMIDIRenderer(app, 1280, 720, false, null);
		r.setResourcePack(DefaultResourcePack.INSTANCE);
		MIDISequence seq = new MIDISequence();
		seq.noteTrackCount = 16;
		r.init(seq);

		assertTrue(r.keyboardHeight > 80 && r.keyboardHeight < 110, "keyboard height " + r.keyboardHeight);
		assertTrue(r.keyboardHeightBlack < r.keyboardHeightWhite);
		assertEquals(16, new HashSet<>(r.assets.colors).size());
		assertEquals(r.assets.colors.get(15).getRGB(), r.assets.texturesKeyWhite[15].getRGB(0, 0));
	}
}
