package talnerix.MIDIPlayer.render.renderer;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;

class RendererTest extends WithApp {

	@Test
	void eachRendererDrawsNotesInTheTrackColours() throws Exception {
		for (int threads : new int[] { 1, 0 }) {
			app.getConfig().midi.loaderThreads = threads;
			MIDISequence seq = app.createLoader(write(new File(dir, "song.mid"), song())).load();
			for (Class<? extends AbstractMIDIRenderer> cls : List.of(DefaultMIDIRenderer.class, TickBasedDefaultMIDIRenderer.class,
					KeyMIDIRenderer.class, HorizontalMIDIRenderer.class, PushingDefaultMIDIRenderer.class)) {
				Set<Integer> colors = colors(render(app, cls, DefaultResourcePack.INSTANCE, seq, 300));
				assertTrue(colors.contains(COLOR_1) && colors.contains(COLOR_2), cls.getSimpleName() + " with " + threads);
			}
		}
	}

	@Test
	void hexRendererDrawsPlayedBytesInRed() throws Exception {
		MIDISequence seq = app.createLoader(write(new File(dir, "song.mid"), song())).load();
		Set<Integer> colors = colors(render(app, HexMIDIRenderer.class, DefaultResourcePack.INSTANCE, seq, 300));
		// Bytes played so far in red, the rest in black on the light grey background
		assertTrue(colors.contains(0xFF0000) && colors.contains(0x000000), colors.toString());
	}
}
