/*
 * Builds the list of note colors from a resource pack's note info or color-map image, or from an
 * XML config file in the user's home directory. generateColors turns that list into a fixed-size
 * array. Each entry comes first from a track's own color, then from the list, and then from a
 * random color. The static helpers tint textures by multiplying each channel. Subclasses use the
 * protected members.
 */
package talnerix.MIDIPlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePackInfo;

public class ColorAsset {

	protected final MIDIPlayerApp app;

	public ColorAsset(MIDIPlayerApp app) {
		this.app = app;
	}

	@Asset(filePath = "noteColors.png")
	public BufferedImage colormapNote;

	/**
	 * Entries may be null where a color map skips indexes. generateColors replaces those gaps with
	 * random colors.
	 */
	public final ArrayList<Color> colors = new ArrayList<>();

	/**
	 * colorList takes precedence over colorMap, and the colormapNote image is read only when
	 * neither is set. In that case colormapNote must already be loaded.
	 */
	public void loadColors(ResourcePack rp) {
		colors.clear();
		ResourcePackInfo.NoteInfo note = rp.getNoteInfo();
		if (note.colorList != null) {
			colors.addAll(note.colorList);
		} else if (note.colorMap != null) {
			// The list is padded with nulls up to each key. For example, the map {0: red, 3: blue}
			// gives [red, null, null, blue].
			note.colorMap.forEach((k, v) -> {
				while (colors.size() <= k) {
					colors.add(null);
				}
				colors.set(k, v);
			});
		} else {
			// Pixels are read row by row, and alpha is dropped.
			for (int y = 0; y < colormapNote.getHeight(); y++) {
				for (int x = 0; x < colormapNote.getWidth(); x++) {
					colors.add(new Color(colormapNote.getRGB(x, y)));
				}
			}
		}
	}

	/**
	 * Picks a random hue with full saturation and a brightness between 0.7 and 1.0.
	 */
	protected Color createRandomColor() {
		return Color.getHSBColor((float) Math.random(), 1, 0.7f + (float) Math.random() * 0.3f);
	}

	/**
	 * Replaces the list with the R/G/B values of each Color element. Missing attributes count as
	 * 0. On a read or parse error the list is left empty, and on a bad number it keeps the colors
	 * parsed so far.
	 */
	public void loadPFAColors() {
		colors.clear();
		colors.trimToSize();
		Document d;
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), "AppData/Roaming/Piano From Above/config.xml"))) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			d = factory.newDocumentBuilder().parse(in);
		} catch (IOException | ParserConfigurationException | SAXException ex) {
			System.out.println("Failed to load PFA's config.xml (make sure you're on Windows and have default PFA instalation). All colors will be random. " + ex);
			return;
		}
		try {
			NodeList nl = d.getDocumentElement().getElementsByTagName("Color");
			for (int i = 0; i < nl.getLength(); i++) {
				NamedNodeMap attrs = nl.item(i).getAttributes();
				int r = 0, g = 0, b = 0;
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					switch (attr.getNodeName()) {
					case "R" -> r = Integer.parseInt(attr.getNodeValue());
					case "G" -> g = Integer.parseInt(attr.getNodeValue());
					case "B" -> b = Integer.parseInt(attr.getNodeValue());
					}
				}
				colors.add(new Color(r, g, b));
			}
		} catch (NullPointerException | NumberFormatException ex) {
			System.out.println("Something went wrong while processing PFA's config.xml. Some colors will be random. " + ex);
			return;
		}
		System.out.println("Successfully loaded " + colors.size() + " color(s) from PFA's config.xml");
	}

	/**
	 * Without a sequence, colors come only from the list or are random.
	 */
	protected Color[] generateColors(ResourcePack rp, int colors) {
		return generateColors(null, rp, colors);
	}

	/**
	 * Returns an array with `colors` entries. Each slot is filled by the first non-null of: the
	 * matching note track's color, the list entry, or a random color.
	 */
	protected Color[] generateColors(MIDISequence seq, ResourcePack rp, int colors) {
		var cs = new Color[colors];
		// Color i belongs to note track i, the i-th track that holds notes.
		var noteTracks = seq == null ? null : seq.tracks.stream().filter(t -> !t.notes.isEmpty()).toList();
		for (int i = 0; i < cs.length; i++) {
			if (noteTracks != null && i < noteTracks.size()) {
				cs[i] = noteTracks.get(i).color;
				if (cs[i] != null) continue;
			}
			// Indexes past the list wrap around only when loopColors is set. With 3 colors, i = 4
			// uses colors.get(1). Without loopColors, i = 4 gets a random color.
			if (i < this.colors.size() || (rp.getNoteInfo().loopColors && !this.colors.isEmpty())) {
				cs[i] = this.colors.get(i % this.colors.size());
				if (cs[i] != null) continue;
			}
			cs[i] = createRandomColor();
		}
		return cs;
	}

	protected static BufferedImage colorImage(BufferedImage target, BufferedImage src, Color c) {
		colorImageInto(target, src, c, 0, 0);
		return target;
	}

	/** Tints {@code src} with {@code c} and writes it into {@code target} at position (x, y). */
	protected static void colorImageInto(BufferedImage target, BufferedImage src, Color c, int x, int y) {
		// Writing starts at (x, y) in target and stops at the edge of either image, so a source
		// that runs past the target is clipped.
		for (int srcY = 0, targetY = y; srcY < src.getHeight() && targetY < target.getHeight(); srcY++, targetY++) {
			for (int srcX = 0, targetX = x; srcX < src.getWidth() && targetX < target.getWidth(); srcX++, targetX++) {
				int rgb = src.getRGB(srcX, srcY);
				int r = (int) ((rgb >> 16 & 0xFF) * (c.getRed() / 255f));
				int g = (int) ((rgb >> 8 & 0xFF) * (c.getGreen() / 255f));
				int b = (int) ((rgb & 0xFF) * (c.getBlue() / 255f));
				target.setRGB(targetX, targetY, r << 16 | g << 8 | b);
			}
		}
	}
}
