/*
 * Loads resource packs from a folder and from a zip, then checks each pack's name, signature state
 * and note colours. It also renders a two-track song with each pack and checks that the pack's
 * colours appear. A second test opens ResourcePacksDialog in a started app with a pack from
 * outside the pack folder, and confirming must hand that same pack back.
 */
package talnerix.MIDIPlayer.resourcepack;

import static org.junit.jupiter.api.Assertions.*;
import static talnerix.MIDIPlayer.TestData.*;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.dialogs.ResourcePacksDialog;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;

class ResourcePackTest extends WithApp {

	@Test
	void folderAndZipPacksLoadAndColourTheNotes() throws Exception {
		File folder = new File(dir, "folder");
		new File(folder, "sub").mkdirs();
		// An unparsable color keeps its place; the subfolder is no entry, so the signature is checked
		write(new File(folder, "pack.yml"), "format: 1\nname: Folder\nsignature: AAAA\nnote:\n  colors: ['#123456', '#654321', nope, '#abcdef']\n".getBytes());
		// The zip gives its colours as a map from index to colour instead of a list.
		File zip = zip(new File(dir, "pack.zip"), "pack.yml",
				"format: 1\nname: Zipped\nsignature: AAAA\nnote:\n  colors: {0: '#123456', 1: '#654321'}\n");
		// Two tracks without colour events, one note each
		MIDISequence seq = app.createLoader(write(new File(dir, "plain.mid"), smf(480,
				bytes(0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0),
				bytes(0, 0x91, 67, 100, 0x83, 0x60, 0x81, 67, 0, 0, 0xFF, 0x2F, 0)))).load();

		ResourcePack f = ResourcePack.loadPack(folder), z = ResourcePack.loadPack(zip);
		assertInstanceOf(FolderResourcePack.class, f);
		assertEquals("Folder", f.getName());
		// A signature is present but does not check out, so the state is FORGED rather than
		// NOT_SIGNED.
		assertEquals(SignatureState.FORGED, f.getSignature());
		assertEquals(Arrays.asList(new Color(0x123456), new Color(0x654321), null, new Color(0xabcdef)), f.getNoteInfo().colorList);
		assertInstanceOf(ZipResourcePack.class, z);
		assertEquals("Zipped", z.getName());
		assertEquals(SignatureState.FORGED, z.getSignature());
		for (ResourcePack pack : new ResourcePack[] { f, z }) {
			// Both packs' first two colours must show up on the two tracks' notes.
			Set<Integer> colors = colors(render(app, DefaultMIDIRenderer.class, pack, seq, 100));
			assertTrue(colors.contains(0x123456) && colors.contains(0x654321), pack.getName());
		}
		// The same folder loaded again without a signature key gives NOT_SIGNED.
		write(new File(folder, "pack.yml"), "format: 1\nname: Unsigned\n".getBytes());
		assertEquals(SignatureState.NOT_SIGNED, ResourcePack.loadPack(folder).getSignature());
	}

	@Test
	void dialogConfirmsTheUnlistedInitialPackAndPagesItsList() throws Exception {
		File started = new File(dir, "started");
		started.mkdir();
		MIDIPlayerApp app = started(started);
		try {
			// A pack from outside the pack folder, so no entry is selected
			write(new File(started, "pack.yml"), "format: 1\nname: Elsewhere\n".getBytes());
			ResourcePack initial = ResourcePack.loadPack(started);
			List<ResourcePack> confirmed = new ArrayList<>();
			// The windows open before the dialog, so window() can tell the new one apart.
			List<Window> old = List.of(Window.getWindows());
			// The dialog is built on the event thread, while this thread waits for it to appear.
			SwingUtilities.invokeLater(() -> new ResourcePacksDialog(app, initial, confirmed::add));
			ResourcePacksDialog dialog = window(ResourcePacksDialog.class, old);
			// Clicking the scroll bar's track moves the list by a page
			assertTrue(find(dialog, JScrollPane.class, s -> true).getVerticalScrollBar().getBlockIncrement(1) > 0);
			// Confirming hands the initial pack to the callback even though no list entry is
			// selected.
			click(find(dialog, JButton.class, b -> app.lang.get("resourcepacks.confirm").equals(b.getText())));
			assertEquals(List.of(initial), confirmed);
		} finally {
			// Stops the app on the event thread even when an assertion has failed.
			SwingUtilities.invokeAndWait(app::stop);
		}
	}
}
