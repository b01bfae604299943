/*
 * Holds the app's shared look: one font family pushed into Swing component defaults through
 * UIManager, a cache of derived fonts, a muted text colour, and factories for labels in preset
 * sizes and styles. initialize must run before getMutedForeground or muted are used, since it is
 * what sets the colour. setFont rebuilds the UIManager defaults and empties the cache whenever the
 * family changes.
 */
package talnerix.MIDIPlayer.app;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.UIManager;

public final class AppUI {
	private AppUI() {}
	
	/**
	 * Preset size and style pairs; SUBHEADING, CAPTION and INPUT all use size 12, so they share
	 * one row of the cache.
	 */
	public enum LabelFont {
		TITLE(20, Font.BOLD),
		HEADING(16, Font.BOLD), 
		BODY(14, Font.PLAIN), 
		SUBHEADING(12, Font.BOLD), 
		CAPTION(12, Font.PLAIN),
		INPUT(12, Font.PLAIN);
		
		public final int size;
		public final int style;
		private LabelFont(int size, int style) {
			this.size = size;
			this.style = style;
		}
	}
	private static final LabelFont DEFAULT_LABEL_FONT = LabelFont.BODY;
	private static String fontFamily;
	/**
	 * Keyed by size, then by style. Each entry was built with the family that was current when it
	 * was created, which is why setFont clears the whole cache.
	 */
	private static final HashMap<Integer, HashMap<Integer, Font>> fontCache = new HashMap<>();
	public static void initialize() {
		resetFont();
		Color bg = UIManager.getColor("Panel.background");
		// The muted colour sits 68% of the way from the panel background to the label foreground.
		// For example, a channel of 238 moving towards 0 gives 238 - 238*0.68 = 76.16, which
		// rounds to 76.
		mutedForeground = lerpRGB(0.68f, bg, UIManager.getColor("Label.foreground"));
	}
	public static void setFont(String newFontFamily) {
		fontFamily = newFontFamily;
		fontCache.clear();
		Font f = getFont(DEFAULT_LABEL_FONT);
		UIManager.put("Label.font", f);
		f = getFont(LabelFont.INPUT);
		UIManager.put("Button.font", f);
		UIManager.put("CheckBox.font", f);
		UIManager.put("ComboBox.font", f);
		UIManager.put("OptionPane.messageFont", f);
		UIManager.put("OptionPane.buttonFont", f);
		UIManager.put("RadioButton.font", f);
		UIManager.put("TitledBorder.font", f);
		// Text fields and areas use the logical Monospaced family at the INPUT size, not the
		// chosen family, so they bypass the cache.
		f = new Font("Monospaced", LabelFont.INPUT.style, LabelFont.INPUT.size);
		UIManager.put("TextField.font", f);
		UIManager.put("TextArea.font", f);
	}
	public static void resetFont() {
		// Picks one specific family when the OS name contains "Windows 10", and the logical
		// SansSerif family otherwise.
		setFont(System.getProperty("os.name").contains("Windows 10") ? "Yu Gothic UI" : "SansSerif");
	}
	public static String getFontFamily() {
		return fontFamily;
	}
	public static Font getFont(LabelFont font) {
		return getFont(font.size, font.style);
	}
	public static Font getFont(int size, int style) {
		return fontCache.computeIfAbsent(size, size0 -> {
			return new HashMap<>(2);
		}).computeIfAbsent(style, style0 -> {
			// Font takes name, style and size in that order, so the two cache keys are swapped
			// back here.
			return new Font(fontFamily, style, size);
		});
	}
	public static Font createCustomFont(String family, LabelFont font) {
		return new Font(family, font.style, font.size);
	}
	
	private static Color mutedForeground;
	public static Color getMutedForeground() {
		return mutedForeground;
	}
	private static Color lerpRGB(float t, Color from, Color to) {
		return new Color(Math.round(lerp(t, from.getRed(), to.getRed())), Math.round(lerp(t, from.getGreen(), to.getGreen())), Math.round(lerp(t, from.getBlue(), to.getBlue())));
	}
	private static float lerp(float t, float from, float to) {
		return from + (to - from) * t;
	}
		
	public static JLabel title(String text) {
		return label(LabelFont.TITLE, text);
	}
	public static JLabel heading(String text) {
		return label(LabelFont.HEADING, text);
	}
	public static JLabel subheading(String text) {
		return label(LabelFont.SUBHEADING, text);
	}
	public static JLabel caption(String text) {
		return label(LabelFont.CAPTION, text);
	}

	private static JLabel label(LabelFont font, String text) {
		JLabel label = new JLabel(text);
		// BODY labels skip setFont so they keep the Label.font default that setFont installed.
		if (font != DEFAULT_LABEL_FONT) {
			label.setFont(getFont(font));
		}
		return label;
	}
	public static JLabel muted(JLabel label) {
		label.setForeground(mutedForeground);
		return label;
	}
}
