/*
 * Draws an animated title card on a dark gray background. On the first paint it builds eight
 * AnimatedString entries: three initials, the three word endings that follow them, and two
 * small-font lines. On every paint each entry is advanced with update() and drawn at its x offset
 * from the horizontal center, with its alpha. Setup waits for the first paint because it needs
 * FontMetrics from a live Graphics.
 */
package talnerix.MIDIPlayer.app.welcome;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.animation.AnimatedString;
import talnerix.MIDIPlayer.render.RenderUtils;

public class WelcomePanel extends JComponent
{
	private static final long serialVersionUID = 0L;
	
	private final Font fontBig;
	private final Font font;
	
	private final String[] initials = { "U", "M", "P" };
	private final String[] rest = { "ltralight", "IDI", "layer" };
	
	private AnimatedString[] strings;
	
    public WelcomePanel()
    {
		fontBig = AppUI.getFont(32, Font.PLAIN);
		font = AppUI.getFont(16, Font.PLAIN);
		
    	// The size is fixed at 250 by 110 pixels, and the minimum matches the preferred size so
    	// layouts cannot shrink it.
    	this.setPreferredSize(new Dimension(250, 110));
    	this.setMinimumSize(new Dimension(250, 110));
    	this.setOpaque(false);
    }

	@Override
	protected void paintComponent(Graphics graphics)
	{
	    // Draws on a copy so that hint, color and font changes do not carry over into the caller's
	    // Graphics; the copy is released by dispose() at the end.
	    Graphics2D g = (Graphics2D) graphics.create();
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    
        g.setColor(Color.DARK_GRAY);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    g.setFont(fontBig);
	    
	    final int xCenter = getWidth() / 2;

	    FontMetrics fm = g.getFontMetrics();
	    // Built once and then reused, so the animation state carries over from one paint to the
	    // next.
	    if(strings == null)
	    {
	    	strings = new AnimatedString[8];
	    	for(int i = 0; i < 3; i++)
	    	{
	    		// Gives rows at y of 32, 64 and 96 for i = 0, 1, 2.
	    		int y = (i + 1) * 32;
	    		// The x argument -(1 - i) * 35 works out to -35, 0 and 35, so the three initials
	    		// start side by side at y 68.
	    		strings[i]
	    			= new AnimatedString(fontBig, initials[i], -(1 - i) * 35, 68, 1.0f)
	    			.addKeyframe(800 + i * 100, 1.0f)
	    			.addKeyframe(900, -fm.stringWidth(rest[i]) / 2, y, 1.0f)
	    			.addKeyframe(1000, 1.0f)
	    			.addKeyframe(900, -(1 - i) * 30, 48, 1.0f);
	    		strings[3 + i]
		    		= new AnimatedString(fontBig, rest[i], fm.stringWidth(initials[i]) / 2, y, 0.0f)
		    		.addKeyframe(1000 + i * 100, 0.0f)
		    		.addKeyframe(500, 1.0f)
		    		.addKeyframe(1000, 1.0f)
	    			.addKeyframe(500, 0.0f);
	    	}
		    strings[6] = new AnimatedString(font, "Version " + MIDIPlayerApp.VERSION, 0, 64, 0.0f)
		    	.addKeyframe(3200, 0.0f)
		    	.addKeyframe(500, 1.0f);
		    strings[7] = new AnimatedString(font, "2025 Sample Maker", 0, 80, 0.0f)
		    	.addKeyframe(3100, 0.0f)
		    	.addKeyframe(500, 1.0f);
	    }
	    
	    for(int i = 0; i < strings.length; i++)
	    {
	    	AnimatedString s = strings[i];
	    	s.update();
	    	
	    	// Entries that are fully transparent are not drawn, so no Color is built for an alpha
	    	// at or below zero.
	    	if(s.a <= 0.0f)
	    		continue;
	    	
	    	// Full opacity reuses the constant white; any other alpha gets a new translucent
	    	// white.
	    	g.setColor(s.a == 1.0f ? Color.WHITE : new Color(1.0f, 1.0f, 1.0f, s.a));
	    	g.setFont(s.font);
	    	RenderUtils.drawCenteredString(g, s.str, xCenter + s.x, s.y);
	    }
	    
		g.setColor(Color.LIGHT_GRAY);
		// Draws a one-pixel light gray line along the bottom edge, after the text so it stays on
		// top.
		g.fillRect(0, getHeight() - 1, getWidth(), 1);
	    
	    g.dispose();
	}
}
