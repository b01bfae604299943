/*
 * Paints a list of sample strings in one chosen font, each with a small gray caption above it.
 * setFont only stores the font, so callers must repaint afterwards.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JComponent;

import talnerix.MIDIPlayer.app.AppUI;

public class FontPreviewPanel extends JComponent {
	
	private final ArrayList<PreviewText> texts;
	private Font font;
	
	public FontPreviewPanel() {
		texts = new ArrayList<PreviewText>(1);
	}
	
	public void addText(PreviewText text) {
		texts.add(text);
	}
	
	@Override
	public void setFont(Font font) {
		this.font = font;
	}
	
	@Override
	protected void paintComponent(Graphics gg) {
		Graphics2D g = (Graphics2D)gg.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		g.setBackground(getBackground());
		g.clearRect(0, 0, getWidth(), getHeight());
		
		g.setFont(font);
		g.setColor(Color.BLACK);
		FontMetrics fm = g.getFontMetrics();
		// Each row is the font's line height plus 25 pixels; samples sit at baselines h-13, 2h-13
		// and so on, and captions start at baseline 12 and step by the same h, so every caption
		// falls one line height above its sample.
		int h = fm.getHeight()+25;
		int y = -13;
		for(PreviewText t : texts) {
			y += h;
			g.drawString(t.text, 0, y);
		}
		
		g.setFont(AppUI.getFont(AppUI.LabelFont.SUBHEADING));
		g.setColor(Color.GRAY);
		y = 12;
		for(PreviewText t : texts) {
			g.drawString(t.name, 0, y);
			y += h;
		}
		
		g.dispose();
	}
	
	static class PreviewText {
		final String name;
		final String text;
		PreviewText(String name, String text) {
			this.name = name;
			this.text = text;
		}
	}
	
}
