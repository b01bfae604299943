/*
 * Holds the textures for notes and keys, loaded from a resource pack, and a list of note colors
 * taken from a color-map image or from an XML config file in the user's home directory. Call load
 * first, because loadColors and generateColoredTextures read the loaded images.
 * generateColoredTextures then builds one tinted copy of each texture per color index. Indexes
 * beyond the loaded color list get random colors.
 */
package talnerix.MIDIPlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

public class Assets {
	
	/**
	 * Each pixel of this image becomes one note color; see loadColors for the order.
	 */
	@Asset(filePath = "noteColors.png")
	public BufferedImage colormapNote;
	
	@Asset(filePath = "note.png")
	public BufferedImage textureNote;
	@Asset(filePath = "noteEdge.png")
	public BufferedImage textureNoteEdge;
	@Asset(filePath = "keyWhite.png")
	public BufferedImage textureKeyWhite;
	@Asset(filePath = "keyBlack.png")
	public BufferedImage textureKeyBlack;
	@Asset(filePath = "keyWhitePressed.png")
	public BufferedImage textureKeyWhitePressed;
	@Asset(filePath = "keyBlackPressed.png")
	public BufferedImage textureKeyBlackPressed;
	
	/**
	 * Indexed [color][part]. Part 0 is the tinted note body and part 1 is the tinted edge. Both
	 * are one pixel high.
	 */
	public BufferedImage[][] texturesNote;
	public BufferedImage[] texturesKeyWhite;
	public BufferedImage[] texturesKeyBlack;
	
	/**
	 * Shared by the color loaders, which replace its contents, and read by
	 * generateColoredTextures.
	 */
	private final ArrayList<Color> colors = new ArrayList<>();
	
	/**
	 * Only fields declared directly on the runtime class are scanned. For each one, the image is
	 * read from rp, and any failure switches to the default pack.
	 */
	public void load(ResourcePack rp) throws IOException {
		
		for (Field field : getClass().getDeclaredFields()) {
			Asset info = field.getAnnotation(Asset.class);
			if (info == null) continue;
			
			try (InputStream is = rp.getStream(info.filePath())) {
				field.set(this, ImageIO.read(is));
			} catch (IOException | IllegalArgumentException e) {
				// Fall back to the default resource pack
				try (InputStream is = DefaultResourcePack.INSTANCE.getStream(info.filePath())) {
					field.set(this, ImageIO.read(is));
				} catch (IllegalArgumentException notFound) {
					// An IOException from the default pack propagates as is. Only a null stream is
					// reported as "not found".
					throw new IOException("Resource " + info.filePath() + " not found", notFound);
				} catch (IllegalAccessException fallback) {}
			} catch (IllegalAccessException beFine) {}
		}
	}
	
	/**
	 * Requires colormapNote to be loaded. A 0x0 image leaves the list empty, which makes every
	 * generated color random.
	 */
	public void loadColors() {
		colors.clear();
		colors.trimToSize();
		// Pixels are read row by row. For a 2x2 image the order is (0,0), (1,0), (0,1), (1,1).
		for (int y = 0; y < colormapNote.getHeight(); y++) {
			for (int x = 0; x < colormapNote.getWidth(); x++) {
				// Color(int) ignores the alpha byte, so transparent pixels still count as colors.
				colors.add(new Color(colormapNote.getRGB(x, y)));
			}
		}
		if (colors.isEmpty()) {
			System.out.println("noteColors.png had no colors (make sure image size is not 0x0)! All colors will be random.");
		} else {
			System.out.println("Successfully loaded " + colors.size() + " color(s) from noteColors.png");
		}
	}
	
	/**
	 * The list is cleared first. If the file cannot be opened or parsed, it stays empty and the
	 * method returns without throwing.
	 */
	public void loadPFAColors() {
		colors.clear();
		colors.trimToSize();
		Document d;
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), "AppData/Roaming/Piano From Above/config.xml"))) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings stop the parser from resolving external entities or loading an
			// external DTD.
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
				// A missing R, G or B attribute counts as 0. For example, a Color element with
				// only R="255" gives pure red.
				int r = 0, g = 0, b = 0;
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					// Attributes other than R, G and B are ignored.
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
	 * The parameter sets how many color slots are built and shadows the colors field. this.colors
	 * is the loaded list.
	 */
	public void generateColoredTextures(int colors) {
		System.out.println("Generating textures...");
		texturesNote = new BufferedImage[colors][2];
		texturesKeyWhite = new BufferedImage[colors];
		texturesKeyBlack = new BufferedImage[colors];
		for (int i = 0; i < texturesNote.length; i++) {
			// Random colors have full saturation and a brightness between 0.7 and 1.0.
			Color c = i < this.colors.size() ? this.colors.get(i) : Color.getHSBColor((float) Math.random(), 1, 0.7f + (float) Math.random() * 0.3f);
			// Both strips take the width of textureNote and only the first row of their source. An
			// edge texture that is wider than the note texture is cropped.
			texturesNote[i][0] = colorImage(new BufferedImage(textureNote.getWidth(), 1, BufferedImage.TYPE_INT_RGB), textureNote, c);
			texturesNote[i][1] = colorImage(new BufferedImage(textureNote.getWidth(), 1, BufferedImage.TYPE_INT_RGB), textureNoteEdge, c);
			texturesKeyWhite[i] = colorImage(new BufferedImage(textureKeyWhitePressed.getWidth(), textureKeyWhitePressed.getHeight(), BufferedImage.TYPE_INT_RGB), textureKeyWhitePressed, c);
			texturesKeyBlack[i] = colorImage(new BufferedImage(textureKeyBlackPressed.getWidth(), textureKeyBlackPressed.getHeight(), BufferedImage.TYPE_INT_RGB), textureKeyBlackPressed, c);
			// The carriage return rewrites the same console line, giving a progress counter.
			System.out.print("\rGenerated texture " + (i + 1) + "/" + texturesNote.length);
		}
		System.out.println("\nFinished generating textures!");
	}
	
	/** Tints {@code src} with {@code c} and writes the result into {@code target}. */
	private static BufferedImage colorImage(BufferedImage target, BufferedImage src, Color c) {
		// Only the area where both images overlap is written.
		for (int y = 0; y < target.getHeight() && y < src.getHeight(); y++) {
			for (int x = 0; x < target.getWidth() && x < src.getWidth(); x++) {
				int rgb = src.getRGB(x, y);
				// Each channel is scaled by c's channel divided by 255, and the result is
				// truncated. For example, a source red of 200 with c red 128 gives (int)(200 ×
				// 0.502) = 100.
				int r = (int) ((rgb >> 16 & 0xFF) * (c.getRed() / 255f));
				int g = (int) ((rgb >> 8 & 0xFF) * (c.getGreen() / 255f));
				int b = (int) ((rgb & 0xFF) * (c.getBlue() / 255f));
				target.setRGB(x, y, r << 16 | g << 8 | b);
			}
		}
		return target;
	}
}
