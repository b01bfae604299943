package talnerix.MIDIPlayer.render.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.LaunchOptions;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;

class DefaultPackAssetsTest {

	@Test
	void rendererLoadsDefaultPackWithDistinctTrackColors() throws Exception {
		MIDIPlayerConfigFile cf = new MIDIPlayerConfigFile(new File("config/config.yml"));
		cf.reset();
		MIDIPlayerApp app = new MIDIPlayerApp(LaunchOptions.parse(new String[0]), cf);
		DefaultResourcePack.INSTANCE.init();
		DefaultMIDIRenderer r = new DefaultMIDIRenderer(app, 1280, 720, false, null);
		r.setResourcePack(DefaultResourcePack.INSTANCE);
		MIDISequence seq = new MIDISequence();
		seq.noteTrackCount = 16;
		r.init(seq);

		assertTrue(r.keyboardHeight > 80 && r.keyboardHeight < 110, "keyboard height " + r.keyboardHeight);
		assertTrue(r.keyboardHeightBlack < r.keyboardHeightWhite);
		assertEquals(16, new HashSet<>(r.assets.colors).size());
		assertEquals(r.assets.colors.get(15).getRGB(), r.assets.texturesKeyWhite[15].getRGB(0, 0));
		app.dispose();
	}
}
