/*
 * Loads a song and renders it with each renderer through TestData's render helper, then looks at
 * pixel colours or renderer fields. The note renderers must show both track colours with either
 * loader. The hex renderer must mark played bytes in red and draw the page's last byte. The
 * horizontal renderer must size a note that starts before the first tempo event.
 */
package talnerix.MIDIPlayer.render.renderer;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;

class RendererTest extends WithApp {

	@Test
	void eachRendererDrawsNotesInTheTrackColours() throws Exception {
		// 1 and 0 threads pick the single and multithreaded loaders, so every renderer is tried on
		// both results.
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

	@Test
	void horizontalRendererTimesANoteThatStartsBeforeTheFirstTempo() throws Exception {
		// No tempo until 240 BPM at tick 480, and C4 from tick 0 to 960: 500 ms, then 250 ms
		MIDISequence seq = app.createLoader(write(new File(dir, "late.mid"), smf(480,
				bytes(0x83, 0x60, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0, 0xFF, 0x2F, 0),
				bytes(0, 0x90, 60, 100, 0x87, 0x40, 0x80, 60, 0, 0, 0xFF, 0x2F, 0)))).load();
		render(app, HorizontalMIDIRenderer.class, DefaultResourcePack.INSTANCE, seq, 100);
		NoteEvent n = seq.tracks.stream().flatMap(t -> t.notes.stream()).findFirst().get();
		// 480 ticks at the default 120 BPM are 500 ms and 480 more at 240 BPM are 250 ms; h is
		// that 750 ms divided by the render interval and truncated, e.g. 75 for an interval of 10.
		assertEquals((int) (750 / app.getConfig().render.getRenderInterval()), n.h);
	}

	@Test
	void hexRendererDrawsTheLastByteOfThePage() throws Exception {
		MIDISequence seq = app.createLoader(write(new File(dir, "song.mid"), song())).load();
		// start, update and render in this order before any pixel is read.
		HexMIDIRenderer r = new HexMIDIRenderer(app, 320, 240, false, null);
		r.setResourcePack(DefaultResourcePack.INSTANCE);
		r.start(seq);
		r.update();
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		r.render(g);
		FontMetrics fm = g.getFontMetrics();
		// The whole song fits on the page; its last byte's cell in the hex columns holds text
		int idx = r.hexIdx - 1, cw = fm.charWidth('0'), y = (idx / 16 + 2) * fm.getHeight();
		assertTrue(r.hexIdx < r.hexSize);
		// More than one colour in the cell means a digit was drawn on the background.
		assertTrue(colors(img.getSubimage(160 - cw * 32 + idx % 16 * cw * 3, y - fm.getAscent(), cw * 2, fm.getAscent())).size() > 1);
	}
}
